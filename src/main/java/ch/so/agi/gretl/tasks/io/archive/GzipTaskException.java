package ch.so.agi.gretl.tasks.io.archive;

/** Failure of the Gzip operation, with a stable code and the phase it happened in. */
public final class GzipTaskException extends RuntimeException {
    private final String code;
    private final String phase;

    public GzipTaskException(String code, String message, String phase, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.phase = phase;
    }

    public String code() {
        return code;
    }

    public String phase() {
        return phase;
    }
}
