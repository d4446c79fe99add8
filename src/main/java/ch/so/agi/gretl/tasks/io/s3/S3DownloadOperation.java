/*
 * Registers a task that downloads objects from one bucket into a local directory, writing each key
 * as a path under that directory. The builder requires the directory and stores it absolute and
 * normalized. The handler checks the directory, opens a client, settles the key list and handles
 * each key in turn. Each object is first written to a hidden .part file beside its target and is
 * moved into place only after its whole body is written, so a failed download leaves no
 * half-written target. A key that would leave the directory, or an existing target that overwrite
 * forbids or that is not a regular file, stops the task with an S3TaskException.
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
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;

/** Downloads objects of an S3 bucket into a local directory, each to localDir/key. */
public final class S3DownloadOperation {
    public static final String ID = "gretl.s3-download";
    public static final String SYMBOL = "S3Download";

    private S3DownloadOperation() {
    }

    /**
     * Defaults given here must match the builder field defaults.
     */
    public static OperationType<S3DownloadRequest, S3DownloadResult> type() {
        // The common connection inputs are copied into a mutable list so this operation's own
        // fields can be appended.
        List<InputField<S3DownloadRequest, ?>> inputs = new ArrayList<>(S3Fields.commonInputs());
        inputs.add(new InputField<>("bucketName", "text", "Source bucket", true,
                Optional.empty(), List.of(), "bucketName = 'gretl-data'", S3Fields::text,
                (builder, value) -> ((S3DownloadBuilder) builder).setBucketName(value)));
        // An empty list, which is also the default, downloads every object in the bucket.
        InputField<S3DownloadRequest, List<String>> keys = new InputField<>("keys", "list",
                "Object keys; empty means all", false, Optional.of(List.of()), List.of(),
                "keys = ['a.xtf']", S3Fields::keys,
                (builder, value) -> ((S3DownloadBuilder) builder).setKeys(value));
        inputs.add(keys);
        inputs.add(new InputField<>("localDir", "path", "Local download directory", true,
                Optional.empty(), List.of(), "localDir = workPath('download')", S3Fields::path,
                (builder, value) -> ((S3DownloadBuilder) builder).setLocalDir(value)));
        // The default of true matches the builder field overwrite = true, as the note on type()
        // requires.
        inputs.add(new InputField<>("overwrite", "boolean", "Replace existing local files", false,
                Optional.of(true), List.of(), "overwrite = false", S3Fields::bool,
                (builder, value) -> ((S3DownloadBuilder) builder).setOverwrite(value)));
        OutputField<S3DownloadResult, List<Path>> files = Fields.output("files", "list",
                "Downloaded files", false, S3DownloadResult::files);
        // bytes is the sum of the object bodies written to disk; folder keys add nothing to it.
        OutputField<S3DownloadResult, Long> bytes = Fields.output("bytes", "integer",
                "Downloaded bytes", false, S3DownloadResult::bytes);
        return new OperationType<>(ID, SYMBOL, "Download objects from an S3 bucket",
                S3DownloadRequest.class, S3DownloadResult.class, S3DownloadBuilder::new,
                S3DownloadHandler::new, inputs, List.of(files, bytes),
                """
                        task('download', S3Download) {
                            endPoint = 'https://s3.eu-central-1.amazonaws.com'
                            region = 'eu-central-1'
                            accessKey = 'AKIA...'
                            secretKey = secret('s3SecretKey')
                            bucketName = 'gretl-data'
                            localDir = workPath('download')
                        }
                        """);
    }

    public record S3DownloadRequest(S3Connection connection, String bucketName, List<String> keys,
                                    Path localDir, boolean overwrite) {
        public S3DownloadRequest {
            keys = List.copyOf(keys);
        }
    }

    /**
     * files lists the written targets in key order; folder keys add no entry.
     */
    public record S3DownloadResult(List<Path> files, long bytes) {
        public S3DownloadResult {
            files = List.copyOf(files);
        }
    }

    public static final class S3DownloadBuilder
            extends S3Fields.BaseS3Builder<S3DownloadRequest> {
        private String bucketName;
        private List<String> keys = List.of();
        private Path localDir;
        private boolean overwrite = true;

        public S3DownloadBuilder setBucketName(String value) {
            bucketName = value;
            return this;
        }

        public S3DownloadBuilder setKeys(List<String> value) {
            keys = value == null ? List.of() : value;
            return this;
        }

        public S3DownloadBuilder setLocalDir(Path value) {
            localDir = value;
            return this;
        }

        public S3DownloadBuilder setOverwrite(Boolean value) {
            // Only Boolean.TRUE enables overwriting; false and null both disable it, so a null
            // value does not bring back the default of true.
            overwrite = Boolean.TRUE.equals(value);
            return this;
        }

        @Override
        public S3DownloadRequest build() {
            // localDir is checked here rather than with required, so an unset directory fails the
            // build before any connection is made.
            if (localDir == null) {
                throw new IllegalArgumentException("localDir is missing");
            }
            // Storing the path absolute and normalized lets the handler test resolved targets with
            // startsWith; for example, a relative dl/./x becomes the working directory followed by
            // dl/x.
            return new S3DownloadRequest(connection(), required("bucketName", bucketName), keys,
                    localDir.toAbsolutePath().normalize(), overwrite);
        }
    }

    static final class S3DownloadHandler
            implements OperationHandler<S3DownloadRequest, S3DownloadResult> {
        @Override
        public S3DownloadResult execute(S3DownloadRequest request, OperationContext context) {
            Path localDirectory = request.localDir();
            // The outer try turns I/O errors from directory creation, file writes and moves into
            // the same task failure as S3 errors.
            try {
                // A non-directory already at localDir is rejected with a task error before
                // createDirectories, which would otherwise fail on it with a plain IOException.
                if (Files.exists(localDirectory, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isDirectory(localDirectory)) {
                    throw new S3TaskException("S3_LOCAL_DIR",
                            S3Support.msg(context, "task.s3.localDir"), "prepare", null);
                }
                // The directory is created before the client is opened, so a bad local path fails
                // without any S3 request.
                Files.createDirectories(localDirectory);
                try (S3Client client = S3Support.open(request.connection())) {
                    List<String> keys = request.keys().isEmpty()
                            ? S3Support.listKeys(client, request.bucketName()) : request.keys();
                    List<Path> downloaded = new ArrayList<>();
                    long bytes = 0L;
                    for (String key : keys) {
                        context.cancellation().throwIfCancellationRequested();
                        // Folders in the key become folders; a key that leaves localDir fails.
                        Path target = localDirectory.resolve(key).normalize();
                        // With localDir /w/dl, the key '../x.xtf' resolves to /w/x.xtf and fails,
                        // and an absolute key such as '/etc/x' replaces the base and fails too.
                        // startsWith compares whole name elements, so /w/dl2 does not count as
                        // inside /w/dl.
                        if (!target.startsWith(localDirectory)) {
                            throw new S3TaskException("S3_LOCAL_PATH",
                                    S3Support.msg(context, "task.s3.localPath", key), "prepare",
                                    null);
                        }
                        // For example, the key 'sub/' normalizes to /w/dl/sub, which is created as
                        // a directory; it adds nothing to files or to progress.
                        if (key.endsWith("/")) {
                            // A folder key makes its folder and writes no file
                            Files.createDirectories(target);
                            continue;
                        }
                        // The target is checked before any bytes are fetched, so a refused target
                        // costs no download.
                        prepareTarget(target, request.overwrite(), context);
                        // This creates the folders of keys such as 'sub/a.xtf' before the
                        // temporary file is placed there.
                        Files.createDirectories(target.getParent());
                        // Download into a hidden temporary file first, then move it into place
                        Path temporary = Files.createTempFile(target.getParent(),
                                "." + target.getFileName() + ".", ".part");
                        // For target a.xtf the temporary file is named like .a.xtf.<random>.part
                        // and sits in the same folder, so the final move stays within one file
                        // system.
                        try {
                            try (InputStream input = client.getObject(
                                    get -> get.bucket(request.bucketName()).key(key))) {
                                // REPLACE_EXISTING is needed because createTempFile has already
                                // created the empty file, which Files.copy would otherwise refuse;
                                // the returned byte count is added to the long total.
                                bytes += Files.copy(input, temporary,
                                        StandardCopyOption.REPLACE_EXISTING);
                            }
                            // The move happens only after the stream has been fully read and
                            // closed.
                            moveIntoPlace(temporary, target, request.overwrite());
                        } catch (IOException | RuntimeException exception) {
                            // Any I/O or unchecked failure, including an SdkException or an
                            // S3TaskException, removes the partial file before the exception
                            // travels on.
                            deleteQuietly(temporary, exception);
                            throw exception;
                        }
                        // A target is added only after its move succeeds, so files names complete
                        // downloads only.
                        downloaded.add(target);
                        context.progress(new Progress("s3-download", downloaded.size(),
                                OptionalLong.of(keys.size()), "files"));
                    }
                    context.log().log(LogLevel.INFO, "gretl.s3.download.finished",
                            S3Support.msg(context, "task.s3.download.finished"),
                            Map.of("s3.objects", Integer.toString(downloaded.size()),
                                    "s3.bytes", Long.toString(bytes)), null);
                    return new S3DownloadResult(downloaded, bytes);
                }
            } catch (S3TaskException | SdkException | IOException exception) {
                // The exception returned by S3Support.failure is thrown; files already moved into
                // place stay on disk.
                throw S3Support.failure(context, exception, "download");
            }
        }

        /**
         * Allows a missing target. An existing one is allowed only when overwrite is true and it
         * is a regular file, not a link or directory.
         */
        private static void prepareTarget(Path target, boolean overwrite,
                                          OperationContext context) {
            // NOFOLLOW_LINKS makes a symbolic link count as existing even when it dangles, and the
            // regular-file check below then refuses it rather than replacing it.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (!overwrite) {
                    throw new S3TaskException("S3_TARGET_EXISTS",
                            S3Support.msg(context, "task.s3.targetExists"), "prepare", null);
                }
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new S3TaskException("S3_TARGET_UNSAFE",
                            S3Support.msg(context, "task.s3.targetUnsafe"), "prepare", null);
                }
            }
        }

        private static void moveIntoPlace(Path temporary, Path target,
                                          boolean overwrite) throws IOException {
            // With overwrite false no option is passed, so Files.move throws
            // FileAlreadyExistsException if a file appeared at the target after prepareTarget.
            StandardCopyOption[] options = overwrite
                    ? new StandardCopyOption[]{StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING}
                    : new StandardCopyOption[0];
            try {
                Files.move(temporary, target, options);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Only an overwrite asks for an atomic move, so the fallback replaces as well.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        /**
         * Removes the partial file; a failure to delete it is attached to the primary exception as
         * suppressed, so the original error is still the one reported.
         */
        private static void deleteQuietly(Path path, Throwable primary) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException cleanup) {
                primary.addSuppressed(cleanup);
            }
        }
    }
}
