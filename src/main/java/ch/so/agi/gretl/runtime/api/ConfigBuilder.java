package ch.so.agi.gretl.runtime.api;

/** Collects the inputs of one operation and checks them into a request. */
public interface ConfigBuilder<C> {
    C build();
}
