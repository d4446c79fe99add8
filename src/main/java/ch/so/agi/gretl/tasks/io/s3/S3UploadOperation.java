/*
 * Defines the S3Upload operation. type() lists the common S3 inputs plus bucketName and
 * localFiles, and the outputs keys and bytes, and ties them to S3UploadBuilder and
 * S3UploadHandler. The builder produces a request with absolute paths. The handler checks every
 * file, opens one client, uploads the files in list order and reports progress after each one. It
 * returns the keys and the summed file sizes. Failures pass through S3Support.failure, which logs
 * them and returns the S3TaskException that is thrown.
 */
package ch.so.agi.gretl.tasks.io.s3;

import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;

/** Uploads local files into an S3 bucket, each under its file name as key. */
public final class S3UploadOperation {
    public static final String ID = "gretl.s3-upload";
    /**
     * SYMBOL is the name used in build scripts, as in task('upload', S3Upload) in the example
     * below.
     */
    public static final String SYMBOL = "S3Upload";

    private S3UploadOperation() {
    }

    public static OperationType<S3UploadRequest, S3UploadResult> type() {
        // commonInputs returns an immutable List.of, so it is copied into an ArrayList before the
        // upload-specific fields are appended after the four common ones.
        List<InputField<S3UploadRequest, ?>> inputs = new ArrayList<>(S3Fields.commonInputs());
        inputs.add(new InputField<>("bucketName", "text", "Target bucket", true,
                Optional.empty(), List.of(), "bucketName = 'gretl-data'", S3Fields::text,
                (builder, value) -> ((S3UploadBuilder) builder).setBucketName(value)));
        // paths rejects a missing or empty list and normalizes each element, so an empty list
        // fails at assignment, before build().
        InputField<S3UploadRequest, List<Path>> localFiles = new InputField<>("localFiles",
                "list", "Local files to upload", true, Optional.empty(), List.of(),
                "localFiles = [file('data/a.xtf')]", S3Fields::paths,
                (builder, value) -> ((S3UploadBuilder) builder).setLocalFiles(value));
        inputs.add(localFiles);
        OutputField<S3UploadResult, List<String>> keys = Fields.output("keys", "list",
                "Keys of the uploaded objects", false, S3UploadResult::keys);
        OutputField<S3UploadResult, Long> bytes = Fields.output("bytes", "integer",
                "Uploaded bytes", false, S3UploadResult::bytes);
        return new OperationType<>(ID, SYMBOL, "Upload files to an S3 bucket",
                S3UploadRequest.class, S3UploadResult.class, S3UploadBuilder::new,
                S3UploadHandler::new, inputs, List.of(keys, bytes),
                """
                        task('upload', S3Upload) {
                            endPoint = 'https://s3.eu-central-1.amazonaws.com'
                            region = 'eu-central-1'
                            accessKey = 'AKIA...'
                            secretKey = secret('s3SecretKey')
                            bucketName = 'gretl-data'
                            localFiles = [file('data/a.xtf')]
                        }
                        """);
    }

    public record S3UploadRequest(S3Connection connection, String bucketName,
                                  List<Path> localFiles) {
        public S3UploadRequest {
            // List.copyOf gives the request its own unmodifiable list and throws
            // NullPointerException on a null list or a null element.
            localFiles = List.copyOf(localFiles);
        }
    }

    public record S3UploadResult(List<String> keys, long bytes) {
        public S3UploadResult {
            keys = List.copyOf(keys);
        }
    }

    public static final class S3UploadBuilder extends S3Fields.BaseS3Builder<S3UploadRequest> {
        private String bucketName;
        /**
         * The field starts as an empty list so that build() reports "localFiles is missing" when
         * localFiles was never set.
         */
        private List<Path> localFiles = List.of();

        public S3UploadBuilder setBucketName(String value) {
            bucketName = value;
            return this;
        }

        public S3UploadBuilder setLocalFiles(List<Path> value) {
            localFiles = value == null ? List.of() : value;
            return this;
        }

        @Override
        public S3UploadRequest build() {
            // This check runs first, then connection(), then required for bucketName. With no
            // files and no end point, only "localFiles is missing" is reported.
            if (localFiles.isEmpty()) {
                throw new IllegalArgumentException("localFiles is missing");
            }
            // toAbsolutePath resolves relative paths against the process working directory, so the
            // handler sees the same files whatever directory it runs in.
            return new S3UploadRequest(connection(), required("bucketName", bucketName),
                    localFiles.stream().map(file -> file.toAbsolutePath().normalize()).toList());
        }
    }

    static final class S3UploadHandler implements OperationHandler<S3UploadRequest, S3UploadResult> {
        @Override
        public S3UploadResult execute(S3UploadRequest request, OperationContext context) {
            try {
                // Every local file is checked before the first request.
                for (Path file : request.localFiles()) {
                    // All files are checked before the client opens. A missing file or a directory
                    // anywhere in the list therefore stops the run before any object is written,
                    // with code S3_LOCAL_FILE and phase "prepare".
                    if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
                        throw new S3TaskException("S3_LOCAL_FILE",
                                S3Support.msg(context, "task.s3.localFile", file), "prepare",
                                null);
                    }
                }
                // try-with-resources closes the client after the last upload and also when a
                // request throws.
                try (S3Client client = S3Support.open(request.connection())) {
                    List<String> keys = new ArrayList<>();
                    long bytes = 0L;
                    for (Path file : request.localFiles()) {
                        // Cancellation is checked before each file, so objects already uploaded
                        // stay in the bucket.
                        context.cancellation().throwIfCancellationRequested();
                        // Only the last path element becomes the key: /tmp/data/a.xtf is stored as
                        // "a.xtf".
                        String key = file.getFileName().toString();
                        client.putObject(put -> put.bucket(request.bucketName()).key(key),
                                RequestBody.fromFile(file));
                        // The size is read after the upload succeeds. For files of 100 and 250
                        // bytes, bytes ends at 350.
                        bytes += Files.size(file);
                        keys.add(key);
                        // The count is taken after the add, so three files report 1, 2 and 3 of 3.
                        context.progress(new Progress("s3-upload", keys.size(),
                                OptionalLong.of(request.localFiles().size()), "files"));
                    }
                    context.log().log(LogLevel.INFO, "gretl.s3.upload.finished",
                            S3Support.msg(context, "task.s3.upload.finished"),
                            Map.of("s3.objects", Integer.toString(keys.size()),
                                    "s3.bytes", Long.toString(bytes)), null);
                    return new S3UploadResult(keys, bytes);
                }
            } catch (S3TaskException | SdkException | IOException exception) {
                throw S3Support.failure(context, exception, "upload");
            }
        }
    }
}
