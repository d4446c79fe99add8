package ch.so.agi.gretl.runtime.api;

/** Runs one request of an operation. */
public interface OperationHandler<C, R> {
    R execute(C request, OperationContext context) throws Exception;
}
