package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.function.Supplier;

/** Describes one operation: its inputs, how to build and run a request, and its outputs. */
public record OperationType<C, R>(String id, String symbol, String description,
        Class<C> requestType, Class<R> resultType,
        Supplier<? extends ConfigBuilder<C>> builderFactory,
        Supplier<? extends OperationHandler<C, R>> handlerFactory,
        List<InputField<C, ?>> inputs, List<OutputField<R, ?>> outputs, String example) {
}
