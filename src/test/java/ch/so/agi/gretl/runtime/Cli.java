package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.i18n.Messages;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/** One run of {@link Main#run} with the arguments a user types, and what it printed. */
public record Cli(int code, String out, String err) {
    public static Cli run(Map<String, String> secrets, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int code = Main.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8), secrets::get);
        return new Cli(code, out.toString(StandardCharsets.UTF_8),
                err.toString(StandardCharsets.UTF_8));
    }

    public static Cli run(String... args) {
        return run(Map.of(), args);
    }

    /** Exit code 1 with the message of key (formatted with args) on stderr. */
    public boolean failedWith(String key, Object... args) {
        return code == 1 && err.contains(Messages.format(Locale.getDefault(), key, args));
    }
}
