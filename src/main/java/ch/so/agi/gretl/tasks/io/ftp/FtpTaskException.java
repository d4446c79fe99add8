package ch.so.agi.gretl.tasks.io.ftp;

/** Failure of an FTP operation, with a stable code and the phase it happened in. */
public final class FtpTaskException extends RuntimeException {
    private final String code;
    private final String phase;

    public FtpTaskException(String code, String message, String phase, Throwable cause) {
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
