package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** One output of an operation, read from its result by the getter. */
public record OutputField<R, T>(String name, String type, String description, boolean nullable,
        Function<R, T> getter) {
}
