/*
 * Defines a synchronous HTTP request operation that sends one GET or POST, checks the response and
 * can store its body in a file. The descriptor from type() turns each script input into a typed
 * value through a converter, and hands that value to a CurlBuilder setter. After all setters have
 * run, build() checks the rules that span fields and freezes an immutable CurlRequest.
 * CurlHandler.execute then sends the request with java.net.http without following redirects. It
 * compares the status code, reads the body up to a byte limit and optionally checks it for a
 * substring. It can move the body into the output file through a temporary file, and returns a
 * CurlResult. Failures are raised as CurlTaskException, which carries a code, a status, a byte
 * count and the phase it happened in.
 */
package ch.so.agi.gretl.tasks.io.http;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.SecretValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** The synchronous {@code Curl} operation. */
public final class CurlOperation {

    /**
     * Identifier and script symbol, both passed to the OperationType that type() returns.
     */
    public static final String ID = "gretl.curl";

    public static final String SYMBOL = "Curl";

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. This is the default both for the maxBytes input and for
     * the builder field, and readBody holds up to this many body bytes in memory.
     */
    public static final long DEFAULT_MAX_BYTES = 16L * 1024L * 1024L;

    /**
     * Only static members and nested types are used, so the class is never instantiated.
     */
    private CurlOperation() {}

    /**
     * Each InputField pairs a converter, which validates the raw script value, with a setter
     * lambda. The setter casts the generic builder to CurlBuilder, which works because
     * CurlBuilder::new is the builder factory passed to OperationType below. The boolean argument
     * is true only for serverUrl and expectedStatusCode, the two values that build() also rejects
     * when they are missing.
     */
    public static OperationType<CurlRequest, CurlResult> type() {
        // The list of http and https matches the scheme check that uri() enforces.
        InputField<CurlRequest, URI> serverUrl = new InputField<>("serverUrl", "uri",
                "Absolute HTTP/HTTPS URL", true, Optional.empty(), List.of("http", "https"),
                "serverUrl = 'https://example.invalid/token'", CurlOperation::uri,
                (builder, value) -> ((CurlBuilder) builder).setServerUrl(value));
        // Has no default, so a null method reaches build(), which infers GET or POST from whether
        // a body is configured.
        InputField<CurlRequest, String> method = new InputField<>("method", "text",
                "GET or POST; inferred from the configured body", false, Optional.empty(),
                List.of("GET", "POST"), "method = 'POST'", CurlOperation::method,
                (builder, value) -> ((CurlBuilder) builder).setMethod(value));
        InputField<CurlRequest, Integer> expectedStatusCode = new InputField<>(
                "expectedStatusCode", "integer", "Exact expected HTTP status code", true,
                Optional.empty(), List.of(), "expectedStatusCode = 200",
                CurlOperation::statusCode,
                (builder, value) -> ((CurlBuilder) builder).setExpectedStatusCode(value));
        InputField<CurlRequest, String> expectedBody = new InputField<>("expectedBody", "text",
                "Text that must occur in the UTF-8 response body", false, Optional.empty(),
                List.of(), "expectedBody = '\"success\":true'", CurlOperation::expectedBody,
                (builder, value) -> ((CurlBuilder) builder).setExpectedBody(value));
        // Defaults to an empty map, so body headers and the Authorization check have something to
        // inspect even when no headers are configured.
        InputField<CurlRequest, Map<String, HeaderValue>> headers = new InputField<>("headers",
                "map", "HTTP headers; values as text or SecretValue", false,
                Optional.of(Map.of()), List.of(),
                "headers = ['Content-Type': 'application/json']", CurlOperation::headers,
                (builder, value) -> ((CurlBuilder) builder).setHeaders(value));
        // Field order in the multipart body follows the map that formData() returns, not the order
        // written in the script.
        InputField<CurlRequest, Map<String, FormValue>> formData = new InputField<>("formData",
                "map", "Multipart form fields; values as text or file paths", false,
                Optional.of(Map.of()), List.of(),
                "formData = [topic: 'npl', file: file('data.xtf.zip')]",
                CurlOperation::formData,
                (builder, value) -> ((CurlBuilder) builder).setFormData(value));
        InputField<CurlRequest, String> data = new InputField<>("data", "text",
                "Optional UTF-8 text request body", false, Optional.empty(), List.of(),
                "data = 'grant_type=client_credentials'", CurlOperation::text,
                (builder, value) -> ((CurlBuilder) builder).setData(value));
        InputField<CurlRequest, Path> dataBinary = new InputField<>("dataBinary", "path",
                "Optional binary request body file", false, Optional.empty(), List.of(),
                "dataBinary = file('request.bin')", CurlOperation::path,
                (builder, value) -> ((CurlBuilder) builder).setDataBinary(value));
        InputField<CurlRequest, Path> outputFile = new InputField<>("outputFile", "path",
                "Optional file receiving the response body", false, Optional.empty(), List.of(),
                "outputFile = workPath('response.json')", CurlOperation::path,
                (builder, value) -> ((CurlBuilder) builder).setOutputFile(value));
        // Defaults to false, so an existing output file stops the task before any request is sent.
        InputField<CurlRequest, Boolean> overwrite = new InputField<>("overwrite", "boolean",
                "Replace an existing output file after a successful response", false,
                Optional.of(false), List.of(), "overwrite = true", CurlOperation::bool,
                (builder, value) -> ((CurlBuilder) builder).setOverwrite(value));
        InputField<CurlRequest, String> user = new InputField<>("user", "text",
                "Basic-auth username", false, Optional.empty(), List.of(), "user = 'api-user'",
                CurlOperation::text, (builder, value) -> ((CurlBuilder) builder).setUser(value));
        InputField<CurlRequest, SecretValue> password = new InputField<>("password", "secret",
                "Basic-auth password from a secret alias", false, Optional.empty(), List.of(),
                "password = secret('apiPassword')", CurlOperation::secret,
                (builder, value) -> ((CurlBuilder) builder).setPassword(value));
        // The converter rejects zero and negatives, and CurlRequest repeats that check.
        InputField<CurlRequest, Long> maxBytes = new InputField<>("maxBytes", "integer",
                "Maximum response body bytes", false, Optional.of(DEFAULT_MAX_BYTES), List.of(),
                "maxBytes = 1048576L", CurlOperation::positiveLong,
                (builder, value) -> ((CurlBuilder) builder).setMaxBytes(value));

        // All three outputs read from CurlResult. The outputFile value is null when no output file
        // was configured, because execute passes its target through unchanged.
        OutputField<CurlResult, Integer> status = Fields.output("status", "integer",
                "HTTP status", false, CurlResult::status);
        OutputField<CurlResult, Long> bytes = Fields.output("bytes", "integer",
                "Response body bytes", false, CurlResult::bytes);
        OutputField<CurlResult, Path> output = Fields.output("outputFile", "path",
                "Written response body, otherwise null", true, CurlResult::outputFile);

        // The trailing text block is a sample task script that uses the same field names as the
        // inputs listed above.
        return new OperationType<>(ID, SYMBOL,
                "Execute an HTTP request and validate the response", CurlRequest.class,
                CurlResult.class, CurlBuilder::new, CurlHandler::new,
                List.of(serverUrl, method, expectedStatusCode, expectedBody, headers, formData,
                        data, dataBinary, outputFile, overwrite, user, password, maxBytes),
                List.of(status, bytes, output),
"""
task('token', Curl) {
    serverUrl = 'https://example.invalid/token'
    method = 'POST'
    expectedStatusCode = 200
    data = 'grant_type=client_credentials'
    outputFile = workPath('token.json')
}
""");
    }

    /**
     * Accepts only a real Boolean, so the text "true" is rejected. The message names overwrite
     * because that is the only field that uses this converter.
     */
    static Boolean bool(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        throw new IllegalArgumentException("overwrite must be true or false");
    }

    /**
     * The type-mismatch exception is thrown inside the try block, so the catch re-wraps it. A
     * wrong type therefore surfaces as "not a valid URI" with the original exception as its cause,
     * just like a syntax error from URI.create.
     */
    static URI uri(Object value) {
        final URI uri;
        try {
            if (value instanceof URI direct) {
                uri = direct;
            } else if (value instanceof CharSequence text) {
                uri = URI.create(text.toString());
            } else {
                throw new IllegalArgumentException("serverUrl must be a URI or text");
            }
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("serverUrl is not a valid URI", exception);
        }
        if (!uri.isAbsolute() || uri.getHost() == null
                || !(uri.getScheme().equalsIgnoreCase("http")
                        || uri.getScheme().equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("serverUrl must be an absolute HTTP/HTTPS address");
        }
        if (uri.getUserInfo() != null) {
            throw new IllegalArgumentException("serverUrl must not contain userinfo");
        }
        return uri;
    }

    /**
     * Accepts a Path or text. The blank check runs on the converted path, and normalize() resolves
     * "." and ".." lexically, so "a/./b/../c" becomes "a/c". Relative paths stay relative here and
     * are made absolute only in build().
     */
    static Path path(Object value) {
        Path path;
        if (value instanceof Path direct) {
            path = direct;
        } else if (value instanceof CharSequence text) {
            path = Path.of(text.toString());
        } else {
            throw new IllegalArgumentException("Path must be a Path or text");
        }
        if (path.toString().isBlank()) {
            throw new IllegalArgumentException("Path must not be blank");
        }
        return path.normalize();
    }

    private static String text(Object value) {
        if (value instanceof CharSequence text) {
            return text.toString();
        }
        throw new IllegalArgumentException("Textwert erwartet");
    }

    /**
     * Null passes through so that build() can infer the method. Upper-casing with Locale.ROOT
     * makes "post" become "POST" whatever the default locale is.
     */
    private static String method(Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof CharSequence text)) {
            throw new IllegalArgumentException("method must be text");
        }
        String method = text.toString().toUpperCase(Locale.ROOT);
        if (!method.equals("GET") && !method.equals("POST")) {
            throw new IllegalArgumentException("method must be GET or POST");
        }
        return method;
    }

    /**
     * Only integral boxed types and digit-only text are accepted, so 200.0, "+200" and " 200" are
     * all rejected. "0200" parses to 200. A digit string too long for an int throws
     * NumberFormatException, which is reported as out of range. The final check keeps the code
     * within 100 to 599.
     */
    private static Integer statusCode(Object value) {
        final int status;
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            status = ((Number) value).intValue();
        } else if (value instanceof CharSequence text && text.toString().matches("[0-9]+")) {
            try {
                status = Integer.parseInt(text.toString());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("expectedStatusCode is out of range");
            }
        } else {
            throw new IllegalArgumentException("expectedStatusCode must be an integer");
        }
        if (status < 100 || status > 599) {
            throw new IllegalArgumentException("expectedStatusCode must be between 100 and 599");
        }
        return status;
    }

    /**
     * Blank text such as "  " is rejected because every response would contain it, so the check
     * would be meaningless.
     */
    private static String expectedBody(Object value) {
        String text = text(value);
        if (text.isBlank()) {
            throw new IllegalArgumentException("expectedBody must not be blank");
        }
        return text;
    }

    /**
     * The text branch mirrors statusCode. "0" passes the digit pattern, but the positivity check
     * below then rejects it.
     */
    private static Long positiveLong(Object value) {
        final long result;
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            result = ((Number) value).longValue();
        } else if (value instanceof CharSequence text && text.toString().matches("[0-9]+")) {
            try {
                result = Long.parseLong(text.toString());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("maxBytes is out of range");
            }
        } else {
            throw new IllegalArgumentException("maxBytes must be a positive integer");
        }
        if (result <= 0L) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }
        return result;
    }

    /**
     * Plain text is refused, so a password can only arrive as a SecretValue and never as a literal
     * string.
     */
    private static SecretValue secret(Object value) {
        if (value instanceof SecretValue secret) {
            return secret;
        }
        throw new IllegalArgumentException(
                "password requires a SecretValue from secret('alias')");
    }

    /**
     * Header names must consist of HTTP token characters. Names are compared case-insensitively
     * through the lower-cased key in seen, so "Accept" followed by "accept" throws. Secret values
     * are not scanned for control characters, but text values are. Map.copyOf drops the
     * LinkedHashMap order, so headers are not sent in the configured order.
     */
    private static Map<String, HeaderValue> headers(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("headers must be a map");
        }
        Map<String, HeaderValue> result = new LinkedHashMap<>();
        Map<String, String> seen = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof CharSequence nameText)) {
                throw new IllegalArgumentException("Header name must be text");
            }
            String name = nameText.toString();
            // The character class is the token set that HTTP allows in field names; a space or a
            // colon fails here.
            if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                throw new IllegalArgumentException("Invalid HTTP header name: " + name);
            }
            String key = name.toLowerCase(Locale.ROOT);
            if (seen.putIfAbsent(key, name) != null) {
                throw new IllegalArgumentException(
                        "Header " + name + " is duplicated (case-insensitive)");
            }
            Object raw = entry.getValue();
            final HeaderValue header;
            if (raw instanceof SecretValue secret) {
                header = new HeaderValue(name, null, secret);
            } else if (raw instanceof CharSequence text) {
                String valueText = text.toString();
                // Rejects every code below 32, tab and CR/LF included, as well as DEL (127). This
                // stops a text value from carrying a line break into the header block.
                if (valueText.chars().anyMatch(character -> character < 32 || character == 127)) {
                    throw new IllegalArgumentException(
                            "Header value for " + name + " contains control characters");
                }
                header = new HeaderValue(name, valueText, null);
            } else {
                throw new IllegalArgumentException(
                        "Header value for " + name + " must be text or SecretValue");
            }
            result.put(name, header);
        }
        return Map.copyOf(result);
    }

    /**
     * Field names are limited to letters, digits, underscore, dot and hyphen. This lets
     * multipartBody place them inside the quoted Content-Disposition name without any escaping.
     * Both File and Path values become normalized Paths, and any other value type throws.
     */
    private static Map<String, FormValue> formData(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("formData must be a map");
        }
        Map<String, FormValue> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof CharSequence nameText)) {
                throw new IllegalArgumentException("formData field name must be text");
            }
            String name = nameText.toString();
            if (!name.matches("[A-Za-z0-9_.-]+")) {
                throw new IllegalArgumentException("Invalid formData field name: " + name);
            }
            Object raw = entry.getValue();
            if (raw instanceof Path path) {
                result.put(name, FormValue.ofFile(path.normalize()));
            } else if (raw instanceof File file) {
                result.put(name, FormValue.ofFile(file.toPath().normalize()));
            } else if (raw instanceof CharSequence text) {
                result.put(name, FormValue.ofText(text.toString()));
            } else {
                throw new IllegalArgumentException(
                        "formData value for " + name + " must be text, Path or File");
            }
        }
        return Map.copyOf(result);
    }

    /**
     * A case-insensitive name lookup. build() uses it for the Authorization conflict, and execute
     * uses it to skip a body default header that the user has already supplied.
     */
    private static boolean hasHeader(Map<String, HeaderValue> headers, String name) {
        return headers.keySet().stream().anyMatch(key -> key.equalsIgnoreCase(name));
    }

    /**
     * The immutable request that the handler consumes. Only serverUrl and method are required
     * non-null; the other reference fields may be null to mean "not configured".
     */
    public record CurlRequest(URI serverUrl, String method, int expectedStatusCode,
            String expectedBody, Map<String, HeaderValue> headers, Map<String, FormValue> formData,
            String data, Path dataBinary, Path outputFile, boolean overwrite, String user,
            SecretValue password, long maxBytes) {

        /**
         * Map.copyOf freezes the two maps and throws on a null map or entry. The range checks
         * repeat the converters' checks, so a record constructed directly is held to the same
         * limits.
         */
        public CurlRequest {
            Objects.requireNonNull(serverUrl, "serverUrl");
            Objects.requireNonNull(method, "method");
            headers = Map.copyOf(headers);
            formData = Map.copyOf(formData);
            if (expectedStatusCode < 100 || expectedStatusCode > 599) {
                throw new IllegalArgumentException(
                        "expectedStatusCode must be between 100 and 599");
            }
            if (maxBytes <= 0L) {
                throw new IllegalArgumentException("maxBytes must be positive");
            }
        }
    }

    /**
     * bytes is the length of the response body that was read. outputFile is null when nothing was
     * written.
     */
    public record CurlResult(int status, long bytes, Path outputFile) {}

    /**
     * headers() fills exactly one of text or secret, though this record does not enforce that.
     */
    public record HeaderValue(String name, String text, SecretValue secret) {

        public boolean isSecret() {
            return secret != null;
        }

        /**
         * Plain text is returned as it is. A secret is revealed only here, at send time, and
         * passed through context.sensitive.
         */
        public String reveal(OperationContext context) {
            return secret == null ? text : context.sensitive(secret.reveal());
        }

        /**
         * Keeps secret header values out of any string built from this record, such as log or
         * exception text.
         */
        @Override
        public String toString() {
            return name + ": " + (secret == null ? text : "[REDACTED]");
        }
    }

    /**
     * Holds either literal text or a file path to upload as a multipart part.
     */
    public record FormValue(String text, Path file) {

        public FormValue {
            // The equality is true both when both fields are null and when both are set, so
            // exactly one value can get through.
            if ((text == null) == (file == null)) {
                throw new IllegalArgumentException(
                        "FormValue must contain exactly one of text or file");
            }
        }

        public static FormValue ofText(String value) {
            return new FormValue(Objects.requireNonNull(value, "text"), null);
        }

        public static FormValue ofFile(Path value) {
            return new FormValue(null, Objects.requireNonNull(value, "file"));
        }

        public boolean isFile() {
            return file != null;
        }
    }

    /**
     * A mutable collector that the InputField setters fill one at a time. The defaults mirror the
     * descriptor: empty maps, overwrite false and the default maxBytes. It is meant to be used
     * once, with build() called after all setters.
     */
    public static final class CurlBuilder implements ConfigBuilder<CurlRequest> {
        private URI serverUrl;
        private String method;
        private Integer expectedStatusCode;
        private String expectedBody;
        private Map<String, HeaderValue> headers = Map.of();
        private Map<String, FormValue> formData = Map.of();
        private String data;
        private Path dataBinary;
        private Path outputFile;
        private boolean overwrite;
        private String user;
        private SecretValue password;
        private long maxBytes = DEFAULT_MAX_BYTES;

        public CurlBuilder setServerUrl(URI value) {
            this.serverUrl = value;
            return this;
        }

        public CurlBuilder setMethod(String value) {
            this.method = value;
            return this;
        }

        public CurlBuilder setExpectedStatusCode(Integer value) {
            this.expectedStatusCode = value;
            return this;
        }

        public CurlBuilder setExpectedBody(String value) {
            this.expectedBody = value;
            return this;
        }

        /**
         * A null map is turned into an empty one, so build() can call isEmpty and hasHeader
         * without a null check.
         */
        public CurlBuilder setHeaders(Map<String, HeaderValue> value) {
            this.headers = value == null ? Map.of() : value;
            return this;
        }

        public CurlBuilder setFormData(Map<String, FormValue> value) {
            this.formData = value == null ? Map.of() : value;
            return this;
        }

        public CurlBuilder setData(String value) {
            this.data = value;
            return this;
        }

        public CurlBuilder setDataBinary(Path value) {
            this.dataBinary = value;
            return this;
        }

        public CurlBuilder setOutputFile(Path value) {
            this.outputFile = value;
            return this;
        }

        /**
         * Boolean.TRUE.equals maps both null and false to false.
         */
        public CurlBuilder setOverwrite(Boolean value) {
            this.overwrite = Boolean.TRUE.equals(value);
            return this;
        }

        public CurlBuilder setUser(String value) {
            this.user = value;
            return this;
        }

        public CurlBuilder setPassword(SecretValue value) {
            this.password = value;
            return this;
        }

        /**
         * The value must not be null, because assigning it to the primitive field unboxes it.
         */
        public CurlBuilder setMaxBytes(Long value) {
            this.maxBytes = value;
            return this;
        }

        /**
         * Checks run in this order: required fields, the body count, the method, then
         * authentication. The first rule that is broken decides the error message.
         */
        @Override
        public CurlRequest build() {
            if (serverUrl == null) {
                throw new IllegalArgumentException("serverUrl is missing");
            }
            if (expectedStatusCode == null) {
                throw new IllegalArgumentException("expectedStatusCode is missing");
            }
            if (expectedBody != null && expectedBody.isBlank()) {
                throw new IllegalArgumentException("expectedBody must not be blank");
            }
            // Counts the configured body sources. For example, data together with a non-empty
            // formData gives 2 and is rejected; no body gives 0.
            int bodies = (data == null ? 0 : 1) + (dataBinary == null ? 0 : 1)
                    + (formData.isEmpty() ? 0 : 1);
            if (bodies > 1) {
                throw new IllegalArgumentException("Use only one of formData, data or dataBinary");
            }
            boolean hasBody = bodies > 0;
            // With no explicit method, a body implies POST and no body implies GET. An explicit
            // POST without a body is allowed and is sent with an empty publisher.
            String resolvedMethod = method == null ? (hasBody ? "POST" : "GET") : method;
            if (resolvedMethod.equals("GET") && hasBody) {
                throw new IllegalArgumentException("GET must not have a request body");
            }
            // A blank user counts as absent. A password with a blank user therefore fails the
            // pairing check, and a blank user with no password is passed on as null.
            boolean hasUser = user != null && !user.isBlank();
            boolean hasPassword = password != null;
            if (hasUser != hasPassword) {
                throw new IllegalArgumentException(
                        "user and password must be configured together");
            }
            if (hasUser && hasHeader(headers, "Authorization")) {
                throw new IllegalArgumentException(
                        "Use either basic auth or an Authorization header");
            }
            // File paths are resolved against the process working directory here, so the request
            // carries absolute paths. The record still re-copies this map with Map.copyOf.
            Map<String, FormValue> resolvedFormData = new LinkedHashMap<>();
            for (Map.Entry<String, FormValue> entry : formData.entrySet()) {
                FormValue value = entry.getValue();
                resolvedFormData.put(entry.getKey(), value.isFile()
                        ? FormValue.ofFile(value.file().toAbsolutePath().normalize()) : value);
            }
            Path resolvedDataBinary =
                    dataBinary == null ? null : dataBinary.toAbsolutePath().normalize();
            Path resolvedOutputFile =
                    outputFile == null ? null : outputFile.toAbsolutePath().normalize();
            return new CurlRequest(serverUrl, resolvedMethod, expectedStatusCode, expectedBody,
                    headers, resolvedFormData, data, resolvedDataBinary, resolvedOutputFile,
                    overwrite, hasUser ? user : null, password, maxBytes);
        }
    }

    /**
     * Turns a built CurlRequest into one HTTP exchange. It keeps no state between calls; each
     * execute builds its own HttpClient.
     */
    static final class CurlHandler implements OperationHandler<CurlRequest, CurlResult> {

        @Override
        public CurlResult execute(CurlRequest request, OperationContext context)
                throws Exception {
            // Cancellation is checked once before any file or network work, and again before each
            // read of the response body.
            CancellationToken cancellation = context.cancellation();
            cancellation.throwIfCancellationRequested();
            Path target = request.outputFile() == null ? null
                    : request.outputFile().toAbsolutePath().normalize();
            // The target is checked before anything is sent, so an existing file without overwrite
            // fails fast and no request goes out.
            if (target != null) {
                prepareTarget(target, request.overwrite(), context);
            }
            validateBodyFiles(request, context);
            // A budget that is already used up fails at once with CURL_TIMEOUT. Otherwise the
            // whole remaining duration becomes both the connect timeout and the request timeout;
            // it is not split between them.
            Duration remaining = context.budget().remaining().orElse(null);
            if (remaining != null && (remaining.isZero() || remaining.isNegative())) {
                throw new CurlTaskException("CURL_TIMEOUT", msg(context, "task.curl.timeout"), 0,
                        0L, "connect", null);
            }
            // Redirects are never followed, so a 302 is compared with expectedStatusCode as it
            // stands. For example, an expected 200 against a 302 gives CURL_STATUS.
            HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NEVER);
            if (remaining != null) {
                clientBuilder.connectTimeout(remaining);
            }
            HttpClient client = clientBuilder.build();
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(request.serverUrl());
            if (remaining != null) {
                requestBuilder.timeout(remaining);
            }
            // User headers are added before the body's default headers. Those defaults are added
            // only when the user has not set the same name in any case; for example, a user
            // "content-type" suppresses the default Content-Type.
            addHeaders(requestBuilder, request, context);
            final Body body;
            // Multipart assembly reads the form files, and BodyPublishers.ofFile opens the binary
            // file. An IOException from either becomes CURL_FILE in phase "prepare".
            try {
                body = body(request);
            } catch (IOException exception) {
                throw new CurlTaskException("CURL_FILE", msg(context, "task.curl.file"), 0, 0L,
                        "prepare", exception);
            }
            body.headers().forEach((name, value) -> {
                if (!hasHeader(request.headers(), name)) {
                    requestBuilder.header(name, value);
                }
            });
            if (request.method().equals("GET")) {
                requestBuilder.GET();
            } else {
                requestBuilder.POST(body.publisher());
            }
            final HttpRequest httpRequest;
            // Only an IllegalArgumentException thrown by build() is mapped to CURL_REQUEST. Other
            // exceptions propagate unchanged.
            try {
                httpRequest = requestBuilder.build();
            } catch (IllegalArgumentException exception) {
                throw new CurlTaskException("CURL_REQUEST",
                        msg(context, "task.curl.requestInvalid"), 0, 0L, "configuration",
                        exception);
            }
            // Declared outside the try so that every catch below can delete a partly written
            // temporary file.
            Path temporary = null;
            try {
                final HttpResponse<InputStream> response;
                try {
                    response = client.send(httpRequest,
                            HttpResponse.BodyHandlers.ofInputStream());
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new CurlTaskException("CURL_TRANSPORT",
                            msg(context, "task.curl.transport"), 0, 0L, "connect", exception);
                } catch (IOException exception) {
                    throw new CurlTaskException("CURL_TRANSPORT",
                            msg(context, "task.curl.transport"), 0, 0L, "connect", exception);
                }
                int status = response.statusCode();
                // On a status mismatch the body stream is closed without being read, and the
                // exception reports 0 bytes.
                if (status != request.expectedStatusCode()) {
                    response.body().close();
                    throw new CurlTaskException("CURL_STATUS",
                            msg(context, "task.curl.status"), status, 0L, "response", null);
                }
                byte[] responseBytes = readBody(response.body(), request.maxBytes(),
                        cancellation, context, status);
                long bytes = responseBytes.length;
                // Invalid UTF-8 is decoded with replacement characters. The test is a plain
                // substring match: a body of {"success":true,"id":1} matches the expected text
                // "success":true.
                if (request.expectedBody() != null) {
                    String text = new String(responseBytes, StandardCharsets.UTF_8);
                    if (!text.contains(request.expectedBody())) {
                        throw new CurlTaskException("CURL_BODY",
                                msg(context, "task.curl.body"), status, bytes, "response", null);
                    }
                }
                // The body is fully read and checked before any file is touched, so a failed check
                // leaves the target as it was. The temporary file is created next to the target
                // with a name like ".token.json.<random>.part", which keeps the later move on the
                // same file system.
                if (target != null) {
                    temporary = Files.createTempFile(
                            target.getParent(), "." + target.getFileName() + ".", ".part");
                    Files.write(temporary, responseBytes);
                    moveIntoPlace(temporary, target, request.overwrite());
                }
                // Only the origin is logged, without the query or the userinfo, together with the
                // method, status, byte count and whether a file was written.
                context.log().log(LogLevel.INFO, "gretl.curl.finished",
                        msg(context, "task.curl.finished"),
                        Map.of("http.method", request.method(),
                                "http.origin", origin(request.serverUrl()),
                                "http.status", Integer.toString(status),
                                "http.bytes", Long.toString(bytes),
                                "http.output", Boolean.toString(target != null)),
                        null);
                return new CurlResult(status, bytes, target);
            } catch (CurlTaskException exception) {
                deleteQuietly(temporary, exception);
                logFailure(context, request, exception);
                throw exception;
            } catch (IOException exception) {
                deleteQuietly(temporary, exception);
                CurlTaskException wrapped = new CurlTaskException("CURL_IO",
                        msg(context, "task.curl.io"), 0, 0L, "execute", exception);
                logFailure(context, request, wrapped);
                throw wrapped;
            } catch (RuntimeException exception) {
                deleteQuietly(temporary, exception);
                throw exception;
            }
        }

        /**
         * Basic auth encodes "user:password" as UTF-8 Base64; user "a" with password "b" gives
         * "YTpi". build() forbids combining it with an Authorization header. The header() method
         * adds values, so the user headers that follow do not replace earlier ones.
         */
        private static void addHeaders(
                HttpRequest.Builder builder, CurlRequest request, OperationContext context) {
            if (request.user() != null) {
                String credentials = request.user() + ":" + request.password().reveal();
                String token = Base64.getEncoder()
                        .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                builder.header("Authorization", "Basic " + context.sensitive(token));
            }
            request.headers().forEach(
                    (name, header) -> builder.header(name, header.reveal(context)));
        }

        /**
         * The running total is compared after each chunk of up to 8192 bytes. With maxBytes 10000,
         * two full reads reach 16384 and throw CURL_LIMIT reporting 16384 rather than the true
         * body size. A body of exactly maxBytes is accepted. The stream is closed on every path.
         */
        private static byte[] readBody(
                InputStream input, long maxBytes, CancellationToken cancellation,
                OperationContext context, int status) throws IOException {
            try (InputStream body = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                long total = 0L;
                int read;
                while (true) {
                    cancellation.throwIfCancellationRequested();
                    read = body.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    total += read;
                    if (total > maxBytes) {
                        throw new CurlTaskException("CURL_LIMIT",
                                msg(context, "task.curl.limit"), status, total, "response", null);
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        }

        /**
         * The order formData, then dataBinary, then data only matters as a fallback, because
         * build() allows at most one of them. A text body defaults to the form-urlencoded content
         * type.
         */
        private static Body body(CurlRequest request) throws IOException {
            if (!request.formData().isEmpty()) {
                return multipartBody(request.formData());
            }
            if (request.dataBinary() != null) {
                return new Body(HttpRequest.BodyPublishers.ofFile(request.dataBinary()), Map.of());
            }
            if (request.data() != null) {
                return new Body(HttpRequest.BodyPublishers.ofString(
                        request.data(), StandardCharsets.UTF_8),
                        Map.of("Content-Type", "application/x-www-form-urlencoded"));
            }
            return new Body(HttpRequest.BodyPublishers.noBody(), Map.of());
        }

        /**
         * The boundary is "gretl-" followed by a random UUID. The whole body, file contents
         * included, is built in memory. Only the file's own name is sent, with double quotes
         * replaced by "_", and every file part is declared as application/octet-stream. The body
         * ends with the closing "--boundary--" line.
         */
        private static Body multipartBody(Map<String, FormValue> formData) throws IOException {
            String boundary = "gretl-" + UUID.randomUUID();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, FormValue> entry : formData.entrySet()) {
                out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                FormValue value = entry.getValue();
                if (value.isFile()) {
                    String fileName = value.file().getFileName().toString().replace("\"", "_");
                    out.write(("Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + fileName + "\"\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.write("Content-Type: application/octet-stream\r\n\r\n"
                            .getBytes(StandardCharsets.UTF_8));
                    Files.copy(value.file(), out);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    out.write(("Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(value.text().getBytes(StandardCharsets.UTF_8));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return new Body(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()),
                    Map.of("Content-Type", "multipart/form-data; boundary=" + boundary));
        }

        /**
         * NOFOLLOW_LINKS makes a symbolic link at the target count as existing but not as a
         * regular file. Without overwrite it gives CURL_TARGET_EXISTS, and with overwrite it gives
         * CURL_TARGET_UNSAFE. A target with no parent, such as the root, is invalid. Missing
         * parent directories are created.
         */
        static void prepareTarget(
                Path target, boolean overwrite, OperationContext context) throws IOException {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (!overwrite) {
                    throw new CurlTaskException("CURL_TARGET_EXISTS",
                            msg(context, "task.curl.targetExists"), 0, 0L, "prepare", null);
                }
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new CurlTaskException("CURL_TARGET_UNSAFE",
                            msg(context, "task.curl.targetUnsafe"), 0, 0L, "prepare", null);
                }
            }
            if (target.getParent() == null) {
                throw new CurlTaskException("CURL_TARGET_INVALID",
                        msg(context, "task.curl.targetInvalid"), 0, 0L, "prepare", null);
            }
            Files.createDirectories(target.getParent());
        }

        /**
         * Runs before any network call, so an unreadable upload file fails with CURL_FILE and no
         * request is sent.
         */
        private static void validateBodyFiles(CurlRequest request, OperationContext context) {
            if (request.dataBinary() != null) {
                requireReadable(request.dataBinary(), context);
            }
            for (FormValue value : request.formData().values()) {
                if (value.isFile()) {
                    requireReadable(value.file(), context);
                }
            }
        }

        /**
         * These checks follow links, unlike prepareTarget. A directory, or a file the process
         * cannot read, is rejected.
         */
        private static void requireReadable(Path path, OperationContext context) {
            if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
                throw new CurlTaskException("CURL_FILE", msg(context, "task.curl.file"), 0, 0L,
                        "prepare", null);
            }
        }

        /**
         * Called only after the body has passed every check.
         */
        static void moveIntoPlace(Path temporary, Path target, boolean overwrite)
                throws IOException {
            // With overwrite, the move is atomic where the file system allows it. Without it, the
            // move is a plain one, because an atomic rename would replace a file that appeared at
            // the target in the meantime; the plain move throws, which ends up as CURL_IO with the
            // temporary file deleted.
            StandardCopyOption[] options = overwrite
                    ? new StandardCopyOption[] {StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING}
                    : new StandardCopyOption[0];
            try {
                Files.move(temporary, target, options);
            } catch (AtomicMoveNotSupportedException exception) {
                // Only an overwrite asks for an atomic move, so the fallback replaces as well.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        /**
         * The fields are kept in insertion order and logged at WARN level with the exception
         * attached. Status and bytes are 0 when the failure happened before a response existed.
         */
        private static void logFailure(
                OperationContext context, CurlRequest request, CurlTaskException exception) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("http.method", request.method());
            fields.put("http.origin", origin(request.serverUrl()));
            fields.put("http.status", Integer.toString(exception.status()));
            fields.put("http.bytes", Long.toString(exception.bytes()));
            fields.put("http.phase", exception.phase());
            context.log().log(LogLevel.WARN, "gretl.curl.failed",
                    msg(context, "task.curl.failed"), fields, exception);
        }

        /**
         * A failure to delete is attached to the primary exception as a suppressed exception, so
         * the original error is still the one that is thrown.
         */
        static void deleteQuietly(Path path, Throwable primary) {
            if (path == null) {
                return;
            }
            try {
                Files.deleteIfExists(path);
            } catch (IOException exception) {
                primary.addSuppressed(exception);
            }
        }

        static String origin(URI uri) {
            StringBuilder origin = new StringBuilder(uri.getScheme()).append("://")
                    .append(uri.getHost());
            if (uri.getPort() != -1) {
                origin.append(':').append(uri.getPort());
            }
            if (uri.getPath() != null) {
                origin.append(uri.getPath());
            }
            return origin.toString();
        }

        /**
         * Message text is resolved in the locale of the operation context.
         */
        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }

    /**
     * Pairs a body publisher with its default headers, which execute adds only when the user has
     * not set the same header name.
     */
    private record Body(HttpRequest.BodyPublisher publisher, Map<String, String> headers) {}
}
