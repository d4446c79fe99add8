package ch.so.agi.gretl.tasks.io.http;

/**
 * Failure of an HTTP operation, with a stable code, the HTTP status (0 when none arrived), the
 * response bytes read so far and the phase it happened in.
 */
public final class CurlTaskException extends RuntimeException {
    private final String code;
    private final int status;
    private final long bytes;
    private final String phase;

    public CurlTaskException(String code, String message, int status, long bytes, String phase,
            Throwable cause) {
        super(message, cause);
        this.code = code;
        this.status = status;
        this.bytes = bytes;
        this.phase = phase;
    }

    public String code() {
        return code;
    }

    public int status() {
        return status;
    }

    public long bytes() {
        return bytes;
    }

    public String phase() {
        return phase;
    }
}
