package ch.so.agi.gretl.runtime.api;

public interface CancellationToken {
    /** Throws an unchecked {@link java.util.concurrent.CancellationException} once cancelled. */
    void throwIfCancellationRequested();
}
