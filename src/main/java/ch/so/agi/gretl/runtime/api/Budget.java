package ch.so.agi.gretl.runtime.api;

import java.time.Duration;
import java.util.Optional;

/** The time an operation may still take; empty when there is no limit. */
public interface Budget {
    Optional<Duration> remaining();

    boolean expired();
}
