package ch.so.agi.gretl.tasks.io.s3;

/** Failure of an S3 operation, with a stable code and the phase it happened in. */
public final class S3TaskException extends RuntimeException {
    private final String code;
    private final String phase;

    public S3TaskException(String code, String message, String phase, Throwable cause) {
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
