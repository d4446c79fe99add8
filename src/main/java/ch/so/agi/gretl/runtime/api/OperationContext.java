package ch.so.agi.gretl.runtime.api;

import java.util.Locale;

/** What the host hands to a running operation. */
public interface OperationContext {
    CancellationToken cancellation();

    Locale locale();

    OperationLog log();

    void progress(Progress progress);

    Budget budget();

    /** Returns the value and marks it as one the log must not show. */
    String sensitive(String value);
}
