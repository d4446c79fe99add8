/*
 * Holds the input fields and value converters shared by the FTP operations, and the base builder
 * that turns the shared settings into an FtpConnection. Converters such as text, bool and
 * remoteNames run on raw script values and reject wrong types with IllegalArgumentException. The
 * setter lambdas then hand the converted value to a BaseFtpBuilder subclass, whose connection()
 * runs the final required-field checks when the request is built.
 */
package ch.so.agi.gretl.tasks.io.ftp;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.SecretValue;

import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

final class FtpFields {
    private FtpFields() {
    }

    /**
     * Generic over the request type, so each operation can put these fields ahead of its own.
     * Every setter casts to BaseFtpBuilder, so the operation's builder must extend it. The
     * defaults UNIX, true and 300 repeat the builder's field initializers.
     */
    static <C> List<InputField<C, ?>> commonInputs() {
        InputField<C, String> server = new InputField<>("server", "text",
                "FTP server host, optionally as host:port", true, Optional.empty(), List.of(),
                "server = 'ftp.example.ch'", FtpFields::text,
                (builder, value) -> ((BaseFtpBuilder<?>) builder).setServer(value));
        InputField<C, String> user = new InputField<>("user", "text", "FTP username",
                true, Optional.empty(), List.of(), "user = 'ftp-user'", FtpFields::text,
                (builder, value) -> ((BaseFtpBuilder<?>) builder).setUser(value));
        InputField<C, SecretValue> password = new InputField<>("password", "secret",
                "FTP password from a secret alias", true, Optional.empty(), List.of(),
                "password = secret('ftpPassword')", FtpFields::secret,
                (builder, value) -> ((BaseFtpBuilder<?>) builder).setPassword(value));
        InputField<C, String> systemType = new InputField<>("systemType", "text",
                "FTP server system type", false, Optional.of("UNIX"), List.of(),
                "systemType = 'UNIX'", FtpFields::text,
                (builder, value) -> ((BaseFtpBuilder<?>) builder).setSystemType(value));
        // Has no default, so an omitted separator stays null in the builder and reaches
        // FtpConnection as null.
        InputField<C, String> separator = new InputField<>("fileSeparator", "text",
                "Remote path separator", false, Optional.empty(), List.of(),
                "fileSeparator = '/'", FtpFields::text,
                (builder, value) -> ((BaseFtpBuilder<?>) builder).setFileSeparator(value));
        InputField<C, Boolean> passive = new InputField<>("passiveMode", "boolean",
                "Use passive FTP mode", false, Optional.of(true), List.of(),
                "passiveMode = true", FtpFields::bool,
                (builder, value) -> ((BaseFtpBuilder<?>) builder).setPassiveMode(value));
        InputField<C, Long> keepalive = new InputField<>("controlKeepAliveTimeout", "integer",
                "Control keep-alive timeout in seconds; 0 disables it", false,
                Optional.of(300L), List.of(), "controlKeepAliveTimeout = 300",
                FtpFields::nonNegativeLong,
                (builder, value) -> ((BaseFtpBuilder<?>) builder)
                        .setControlKeepAliveTimeout(value));
        return List.of(server, user, password, systemType, separator, passive, keepalive);
    }

    /**
     * Only a real Boolean is accepted; text such as 'true' is rejected.
     */
    static Boolean bool(Object value) {
        if (value instanceof Boolean selected) {
            return selected;
        }
        throw new IllegalArgumentException("Boolean value expected");
    }

    /**
     * Accepts any CharSequence through toString and rejects blank text such as '  '.
     */
    static String text(Object value) {
        if (value instanceof CharSequence text) {
            String result = text.toString();
            if (result.isBlank()) {
                throw new IllegalArgumentException("Text value must not be blank");
            }
            return result;
        }
        throw new IllegalArgumentException("Text value expected");
    }

    /**
     * Only a SecretValue, as produced by secret('alias'), passes, so a plain string password is
     * rejected when the script is read.
     */
    static SecretValue secret(Object value) {
        if (value instanceof SecretValue secret) {
            return secret;
        }
        throw new IllegalArgumentException(
                "password requires a SecretValue from secret('alias')");
    }

    static Long nonNegativeLong(Object value) {
        final long result;
        // Numbers are narrowed with longValue, so 2.9 becomes 2, and -1 is caught by the sign
        // check below.
        if (value instanceof Number number) {
            result = number.longValue();
        } else if (value instanceof CharSequence text
                && text.toString().matches("[0-9]+")) {
            try {
                result = Long.parseLong(text.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Value is out of range", e);
            }
        } else {
            throw new IllegalArgumentException("Non-negative integer expected");
        }
        if (result < 0) {
            throw new IllegalArgumentException("Value must not be negative");
        }
        return result;
    }

    static String fileType(Object value) {
        // Upper-casing with Locale.ROOT maps 'ascii' and 'binary' to ASCII and BINARY whatever the
        // default locale is.
        String result = text(value).toUpperCase(Locale.ROOT);
        if (!result.equals("ASCII") && !result.equals("BINARY")) {
            throw new IllegalArgumentException("fileType must be ASCII or BINARY");
        }
        return result;
    }

    static Path path(Object value) {
        final Path result;
        if (value instanceof Path path) {
            result = path;
        } else if (value instanceof CharSequence text) {
            result = Path.of(text.toString());
        } else {
            throw new IllegalArgumentException("Path must be a Path or text");
        }
        // Blank paths are rejected. Other paths are normalized, e.g. 'a/./b/../c' becomes 'a/c',
        // and a relative path stays relative.
        if (result.toString().isBlank()) {
            throw new IllegalArgumentException("Path must not be blank");
        }
        return result.normalize();
    }

    static List<String> remoteNames(Object value) {
        final List<Object> input = new ArrayList<>();
        // Accepts any Iterable or any array, read through reflection. null and every other type
        // fail with the same message.
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(input::add);
        } else if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                input.add(Array.get(value, index));
            }
        } else {
            throw new IllegalArgumentException("remoteFiles must be a list of names");
        }
        List<String> result = new ArrayList<>(input.size());
        // Each entry must be non-blank text. All entries are checked with the wildcard flag true,
        // and entries without a wildcard are also checked with it false. A plain name thus meets
        // the rule the download handler applies to names from the server.
        for (Object item : input) {
            String name = text(item);
            FtpSupport.validateRemoteName(name, true);
            if (!FtpSupport.containsWildcard(name)) {
                FtpSupport.validateRemoteName(name, false);
            }
            result.add(name);
        }
        return List.copyOf(result);
    }

    /**
     * Holds the connection settings filled through the shared fields; subclasses add their own
     * fields and call connection() and requiredRemoteDir() from build().
     */
    abstract static class BaseFtpBuilder<C> implements ConfigBuilder<C> {
        private String server;
        private String user;
        private SecretValue password;
        private String systemType = "UNIX";
        private String fileSeparator;
        private boolean passiveMode = true;
        private long controlKeepAliveTimeout = 300L;

        public void setServer(String value) {
            server = value;
        }

        public void setUser(String value) {
            user = value;
        }

        public void setPassword(SecretValue value) {
            password = value;
        }

        public void setSystemType(String value) {
            systemType = value;
        }

        public void setFileSeparator(String value) {
            fileSeparator = value;
        }

        public void setPassiveMode(Boolean value) {
            // A null argument sets false rather than the default true.
            passiveMode = Boolean.TRUE.equals(value);
        }

        public void setControlKeepAliveTimeout(Long value) {
            // A null argument restores the 300-second default; negative values are caught only in
            // connection().
            controlKeepAliveTimeout = value == null ? 300L : value;
        }

        protected FtpConnection connection() {
            // Checks run in the order server, user, password, timeout, so only the first failing
            // setting is reported.
            if (server == null || server.isBlank()) {
                throw new IllegalArgumentException("server is missing");
            }
            if (user == null || user.isBlank()) {
                throw new IllegalArgumentException("user is missing");
            }
            if (password == null) {
                throw new IllegalArgumentException("password is missing");
            }
            if (controlKeepAliveTimeout < 0) {
                throw new IllegalArgumentException(
                        "controlKeepAliveTimeout must not be negative");
            }
            // A null or blank systemType falls back to UNIX; fileSeparator is passed on even when
            // null.
            return new FtpConnection(server, user, password,
                    systemType == null || systemType.isBlank() ? "UNIX" : systemType,
                    fileSeparator, passiveMode, controlKeepAliveTimeout);
        }

        protected static String requiredRemoteDir(String value) {
            // A null remoteDir fails with a NullPointerException whose message is remoteDir; a
            // blank one fails with IllegalArgumentException.
            Objects.requireNonNull(value, "remoteDir");
            if (value.isBlank()) {
                throw new IllegalArgumentException("remoteDir must not be blank");
            }
            return value;
        }
    }
}
