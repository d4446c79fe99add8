package ch.so.agi.gretl.tasks.io.archive;

/** Failure of the Extract operation, with a stable code. */
public final class ExtractTaskException extends RuntimeException {
    private final String code;

    public ExtractTaskException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
