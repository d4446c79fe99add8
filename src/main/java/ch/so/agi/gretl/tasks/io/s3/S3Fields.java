/*
 * Input definitions and value converters shared by the S3 operations. commonInputs builds the four
 * connection fields, which are endPoint, region, accessKey and secretKey: each turns a raw value
 * into a typed one through a converter here and hands it to a setter of BaseS3Builder.
 * Operation-specific fields reuse the same converters. Every converter either returns the
 * converted value or throws IllegalArgumentException. BaseS3Builder keeps the settings until a
 * request is built, and connection() then checks them again and bundles them into one
 * S3Connection.
 */
package ch.so.agi.gretl.tasks.io.s3;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.SecretValue;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

final class S3Fields {
    private S3Fields() {
    }

    /**
     * Generic over the request type so every S3 operation can reuse these fields. The setters
     * cast to BaseS3Builder, so this works only with builders extending it.
     */
    static <C> List<InputField<C, ?>> commonInputs() {
        // As the example in the next argument shows, the end point is checked by uri, so a value
        // that is not an absolute http or https address fails when it is assigned, not later when
        // the client opens.
        InputField<C, URI> endPoint = new InputField<>("endPoint", "uri",
                "S3 service address", true, Optional.empty(), List.of("http", "https"),
                "endPoint = 'https://s3.eu-central-1.amazonaws.com'", S3Fields::uri,
                (builder, value) -> ((BaseS3Builder<?>) builder).setEndPoint(value));
        InputField<C, String> region = new InputField<>("region", "text", "S3 region", true,
                Optional.empty(), List.of(), "region = 'eu-central-1'", S3Fields::text,
                (builder, value) -> ((BaseS3Builder<?>) builder).setRegion(value));
        InputField<C, String> accessKey = new InputField<>("accessKey", "text", "S3 access key",
                true, Optional.empty(), List.of(), "accessKey = 'AKIA...'", S3Fields::text,
                (builder, value) -> ((BaseS3Builder<?>) builder).setAccessKey(value));
        // The converter is secret rather than text, so a plain string given as secretKey is
        // rejected and the key can only come from a secret alias.
        InputField<C, SecretValue> secretKey = new InputField<>("secretKey", "secret",
                "S3 secret key from a secret alias", true, Optional.empty(), List.of(),
                "secretKey = secret('s3SecretKey')", S3Fields::secret,
                (builder, value) -> ((BaseS3Builder<?>) builder).setSecretKey(value));
        return List.of(endPoint, region, accessKey, secretKey);
    }

    /** Accepts any CharSequence but rejects blank text. */
    static String text(Object value) {
        // The pattern match also rejects null and any non-text value. isBlank covers both "" and
        // whitespace such as "  ".
        if (value instanceof CharSequence text && !text.toString().isBlank()) {
            return text.toString();
        }
        throw new IllegalArgumentException("Non-blank text expected");
    }

    static SecretValue secret(Object value) {
        if (value instanceof SecretValue secret) {
            return secret;
        }
        throw new IllegalArgumentException(
                "secretKey requires a SecretValue from secret('alias')");
    }

    /**
     * Only a real Boolean passes, so null and the text "true" both throw.
     */
    static Boolean bool(Object value) {
        if (value instanceof Boolean selected) {
            return selected;
        }
        throw new IllegalArgumentException("Boolean value expected");
    }

    /** An absolute http or https address with a host. */
    static URI uri(Object value) {
        final URI uri;
        try {
            uri = value instanceof URI direct ? direct : URI.create(text(value));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("endPoint is not a valid URI", exception);
        }
        if (!uri.isAbsolute() || uri.getHost() == null
                || !(uri.getScheme().equalsIgnoreCase("http")
                        || uri.getScheme().equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("endPoint must be an absolute HTTP/HTTPS address");
        }
        return uri;
    }

    static Path path(Object value) {
        // normalize drops "." and resolvable ".." parts, for example "data/../a.xtf" becomes
        // "a.xtf". A relative path stays relative here.
        final Path result = value instanceof Path path ? path : Path.of(text(value));
        return result.normalize();
    }

    /** A list of non-blank object keys. */
    static List<String> keys(Object value) {
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException("keys must be a list of object keys");
        }
        // An empty list passes and yields an empty list. A single blank or non-text element fails
        // the whole list.
        return list.stream().map(S3Fields::text).toList();
    }

    /** A list of at least one local path. */
    static List<Path> paths(Object value) {
        // The instanceof check also rejects null, so a missing value and an empty list give the
        // same message.
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            throw new IllegalArgumentException("localFiles must be a list of at least one file");
        }
        return list.stream().map(S3Fields::path).toList();
    }

    /**
     * Subclasses add their own fields and call connection() and required() from build(). The four
     * fields stay null until their setters run.
     */
    abstract static class BaseS3Builder<C> implements ConfigBuilder<C> {
        private URI endPoint;
        private String region;
        private String accessKey;
        private SecretValue secretKey;

        public void setEndPoint(URI value) {
            endPoint = value;
        }

        public void setRegion(String value) {
            region = value;
        }

        public void setAccessKey(String value) {
            accessKey = value;
        }

        public void setSecretKey(SecretValue value) {
            secretKey = value;
        }

        /** Validates the shared connection settings when a request is built. */
        protected S3Connection connection() {
            // The same conditions as the converters are checked again because a setter may never
            // be called or may be called directly. The checks run in field order, so only the
            // first missing setting is reported.
            if (endPoint == null) {
                throw new IllegalArgumentException("endPoint is missing");
            }
            if (region == null || region.isBlank()) {
                throw new IllegalArgumentException("region is missing");
            }
            if (accessKey == null || accessKey.isBlank()) {
                throw new IllegalArgumentException("accessKey is missing");
            }
            if (secretKey == null) {
                throw new IllegalArgumentException("secretKey is missing");
            }
            return new S3Connection(endPoint, region, accessKey, secretKey);
        }

        /**
         * The value is returned unchanged so it can be passed straight into a request constructor.
         * The name only feeds the message, for example "bucketName is missing".
         */
        protected static String required(String name, String value) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException(name + " is missing");
            }
            return value;
        }
    }
}
