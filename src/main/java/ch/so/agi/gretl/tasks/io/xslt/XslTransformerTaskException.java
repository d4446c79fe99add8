package ch.so.agi.gretl.tasks.io.xslt;

/** Failure of the XslTransformer operation, with a stable code and the phase it happened in. */
public final class XslTransformerTaskException extends RuntimeException {
    private final String code;
    private final String phase;

    public XslTransformerTaskException(String code, String message, String phase, Throwable cause) {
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
