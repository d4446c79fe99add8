package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** One input of an operation: the converter checks a raw value, the setter hands it on. */
public record InputField<C, T>(String name, String type, String description, boolean required,
        Optional<T> defaultValue, List<String> allowedValues, String example,
        Function<Object, T> converter, BiConsumer<ConfigBuilder<C>, T> setter) {
}
