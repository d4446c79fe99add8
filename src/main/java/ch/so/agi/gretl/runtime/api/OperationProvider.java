package ch.so.agi.gretl.runtime.api;

import java.util.Collection;

/** Offers operation types; found by the host through {@link java.util.ServiceLoader}. */
public interface OperationProvider {
    Collection<OperationType<?, ?>> operations();
}
