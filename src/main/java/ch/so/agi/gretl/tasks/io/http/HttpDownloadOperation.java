/*
 * Downloads one URL to a file. type() describes the HttpDownload operation, and the builder checks
 * its inputs and makes the output path absolute. The handler sends a GET, accepts only status 200,
 * copies the body into a temporary file in the target's directory and moves it over the target at
 * the end. Target preparation, the move, origin text and cleanup come from
 * CurlOperation.CurlHandler, and the converters from CurlOperation. The time budget bounds the
 * request and the copy loop, cancellation is checked before the request and before each read, and
 * CurlTaskException and IO failures are logged.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Streams the body of an HTTP GET into a file. */
public final class HttpDownloadOperation {

    public static final String ID = "gretl.http-download";

    public static final String SYMBOL = "HttpDownload";

    private HttpDownloadOperation() {}

    /** Reuses Curl's converters, so serverUrl, outputFile and overwrite follow the same rules. */
    public static OperationType<HttpDownloadRequest, HttpDownloadResult> type() {
        // The allowed values name the two accepted URL schemes.
        InputField<HttpDownloadRequest, URI> serverUrl = new InputField<>("serverUrl", "uri",
                "Absolute HTTP/HTTPS URL", true, Optional.empty(), List.of("http", "https"),
                "serverUrl = 'https://example.invalid/data.zip'", CurlOperation::uri,
                (builder, value) -> ((HttpDownloadBuilder) builder).setServerUrl(value));
        InputField<HttpDownloadRequest, Path> outputFile = new InputField<>("outputFile", "path",
                "File receiving the response body", true, Optional.empty(), List.of(),
                "outputFile = workPath('data.zip')", CurlOperation::path,
                (builder, value) -> ((HttpDownloadBuilder) builder).setOutputFile(value));
        // Optional, with default false matching the builder's default.
        InputField<HttpDownloadRequest, Boolean> overwrite = new InputField<>("overwrite",
                "boolean", "Replace an existing output file after a successful download", false,
                Optional.of(false), List.of(), "overwrite = true", CurlOperation::bool,
                (builder, value) -> ((HttpDownloadBuilder) builder).setOverwrite(value));

        OutputField<HttpDownloadResult, Path> file = Fields.output("file", "path",
                "Downloaded file", false, HttpDownloadResult::file);
        OutputField<HttpDownloadResult, Long> bytes = Fields.output("bytes", "integer",
                "Downloaded bytes", false, HttpDownloadResult::bytes);

        return new OperationType<>(ID, SYMBOL, "Download a file over HTTP or HTTPS",
                HttpDownloadRequest.class, HttpDownloadResult.class, HttpDownloadBuilder::new,
                HttpDownloadHandler::new, List.of(serverUrl, outputFile, overwrite),
                List.of(file, bytes),
"""
task('download', HttpDownload) {
    serverUrl = 'https://example.invalid/data.zip'
    outputFile = workPath('data.zip')
}
""");
    }

    public record HttpDownloadRequest(URI serverUrl, Path outputFile, boolean overwrite) {
        /**
         * These null checks also reject a request constructed directly, not only one coming
         * through the builder.
         */
        public HttpDownloadRequest {
            Objects.requireNonNull(serverUrl, "serverUrl");
            Objects.requireNonNull(outputFile, "outputFile");
        }
    }

    public record HttpDownloadResult(Path file, long bytes) {}

    public static final class HttpDownloadBuilder implements ConfigBuilder<HttpDownloadRequest> {
        private URI serverUrl;
        private Path outputFile;
        /**
         * Stays false unless setOverwrite receives Boolean.TRUE.
         */
        private boolean overwrite;

        public HttpDownloadBuilder setServerUrl(URI value) {
            this.serverUrl = value;
            return this;
        }

        public HttpDownloadBuilder setOutputFile(Path value) {
            this.outputFile = value;
            return this;
        }

        public HttpDownloadBuilder setOverwrite(Boolean value) {
            // Null counts as false.
            this.overwrite = Boolean.TRUE.equals(value);
            return this;
        }

        @Override
        public HttpDownloadRequest build() {
            // Missing fields fail with IllegalArgumentException before any network work.
            if (serverUrl == null) {
                throw new IllegalArgumentException("serverUrl is missing");
            }
            if (outputFile == null) {
                throw new IllegalArgumentException("outputFile is missing");
            }
            // The path is made absolute and normalized, so target.getParent() later gives the
            // directory for the temporary file.
            return new HttpDownloadRequest(serverUrl, outputFile.toAbsolutePath().normalize(),
                    overwrite);
        }
    }

    /**
     * Sends a GET that follows redirects, and streams a 200 response into a hidden temporary
     * file beside the target, which is moved into place once the body is complete.
     */
    static final class HttpDownloadHandler
            implements OperationHandler<HttpDownloadRequest, HttpDownloadResult> {

        @Override
        public HttpDownloadResult execute(HttpDownloadRequest request, OperationContext context)
                throws Exception {
            // The token is fetched once and reused by the read loop.
            CancellationToken cancellation = context.cancellation();
            cancellation.throwIfCancellationRequested();
            Path target = request.outputFile();
            Path temporary = null;
            try {
                // Runs before the budget check and before any request is sent.
                CurlOperation.CurlHandler.prepareTarget(target, request.overwrite(), context);
                // No limit gives null, which leaves both timeouts unset below.
                Duration remaining = context.budget().remaining().orElse(null);
                // An already spent budget fails as CURL_TIMEOUT in phase connect without sending
                // anything.
                if (remaining != null && (remaining.isZero() || remaining.isNegative())) {
                    throw new CurlTaskException("CURL_TIMEOUT", msg(context, "task.curl.timeout"),
                            0, 0L, "connect", null);
                }
                // NORMAL follows redirects except from HTTPS to HTTP.
                HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL);
                HttpRequest.Builder requestBuilder =
                        HttpRequest.newBuilder(request.serverUrl()).GET();
                // The same remaining time bounds the connect and the request; the body copy is
                // bounded separately by budget().expired() in the loop.
                if (remaining != null) {
                    clientBuilder.connectTimeout(remaining);
                    requestBuilder.timeout(remaining);
                }
                final HttpResponse<InputStream> response;
                try {
                    response = clientBuilder.build().send(requestBuilder.build(),
                            HttpResponse.BodyHandlers.ofInputStream());
                } catch (InterruptedException | IOException exception) {
                    // The interrupt flag is restored before the exception is wrapped, so callers
                    // can still see the interruption.
                    if (exception instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    // Status 0 and 0 bytes mean that no response arrived.
                    throw new CurlTaskException("CURL_TRANSPORT",
                            msg(context, "task.curl.transport"), 0, 0L, "connect", exception);
                }
                int status = response.statusCode();
                // Only 200 counts as success, so 204 or 206 fail too; the unread body is closed
                // first to release the connection.
                if (status != 200) {
                    response.body().close();
                    throw new CurlTaskException("CURL_STATUS", msg(context, "task.curl.status"),
                            status, 0L, "response", null);
                }
                // The temporary file sits in the target's directory with a leading dot and a .part
                // suffix, e.g. .data.zip.<random>.part for data.zip.
                temporary = Files.createTempFile(
                        target.getParent(), "." + target.getFileName() + ".", ".part");
                long bytes = 0L;
                try (InputStream body = response.body();
                     OutputStream output = Files.newOutputStream(temporary)) {
                    // Reads up to 8192 bytes per step.
                    byte[] buffer = new byte[8192];
                    while (true) {
                        // Cancellation and the budget are checked before every read, not only once
                        // at the start.
                        cancellation.throwIfCancellationRequested();
                        if (context.budget().expired()) {
                            // The timeout carries the status and the bytes copied so far.
                            throw new CurlTaskException("CURL_TIMEOUT",
                                    msg(context, "task.curl.timeout"), status, bytes, "response",
                                    null);
                        }
                        int read = body.read(buffer);
                        // -1 marks the end of the body.
                        if (read < 0) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        bytes += read;
                    }
                }
                // Both streams are closed by now, so the temporary file holds the whole body when
                // it is moved.
                CurlOperation.CurlHandler.moveIntoPlace(temporary, target, request.overwrite());
                context.log().log(LogLevel.INFO, "gretl.http.download.finished",
                        msg(context, "task.httpDownload.finished"),
                        Map.of("http.origin", CurlOperation.CurlHandler.origin(request.serverUrl()),
                                "http.bytes", Long.toString(bytes)), null);
                // The result names the target, not the temporary file.
                return new HttpDownloadResult(target, bytes);
            } catch (CurlTaskException exception) {
                // temporary is still null when the failure came before it was created.
                CurlOperation.CurlHandler.deleteQuietly(temporary, exception);
                logFailure(context, request, exception);
                throw exception;
            } catch (IOException exception) {
                CurlOperation.CurlHandler.deleteQuietly(temporary, exception);
                // IO errors outside the send, e.g. while creating, writing or moving the file,
                // become CURL_IO in phase execute with status 0 and bytes 0.
                CurlTaskException wrapped = new CurlTaskException("CURL_IO",
                        msg(context, "task.curl.io"), 0, 0L, "execute", exception);
                logFailure(context, request, wrapped);
                throw wrapped;
            } catch (RuntimeException exception) {
                // Other runtime failures, such as a CancellationException from the token, hand the
                // temporary file to deleteQuietly but are neither wrapped nor logged.
                CurlOperation.CurlHandler.deleteQuietly(temporary, exception);
                throw exception;
            }
        }

        private static void logFailure(OperationContext context, HttpDownloadRequest request,
                CurlTaskException exception) {
            // The status field is "0" when no response arrived; the origin text comes from
            // CurlHandler.origin.
            context.log().log(LogLevel.WARN, "gretl.http.download.failed",
                    msg(context, "task.httpDownload.failed"),
                    Map.of("http.origin", CurlOperation.CurlHandler.origin(request.serverUrl()),
                            "http.status", Integer.toString(exception.status()),
                            "http.phase", exception.phase()), exception);
        }

        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }
}
