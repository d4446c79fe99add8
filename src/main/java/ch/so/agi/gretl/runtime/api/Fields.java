/*
 * Builds an OutputField from name, type, description, nullable flag and the getter that reads its
 * value from a result.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

public final class Fields {
    private Fields() {
    }

    public static <R, T> OutputField<R, T> output(String name, String type, String description,
            boolean nullable, Function<R, T> getter) {
        return new OutputField<>(name, type, description, nullable, getter);
    }
}
