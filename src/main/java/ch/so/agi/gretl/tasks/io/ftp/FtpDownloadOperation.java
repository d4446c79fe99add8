/*
 * Turns a script block into a checked download request, then fetches remote files over one FTP
 * session into a local directory. type() declares the inputs, outputs and example that bind script
 * keywords to FtpDownloadBuilder setters. build() checks them and makes the local directory an
 * absolute, normalized path. FtpDownloadHandler then lists or expands the remote names and stores
 * each file through a hidden temporary file that is moved into place. It returns the stored paths
 * and the summed byte count, and logs FTP or I/O failures raised inside the session as
 * FtpTaskException before rethrowing them.
 */
package ch.so.agi.gretl.tasks.io.ftp;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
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

/** Definition and implementation of the FTP download operation. */
public final class FtpDownloadOperation {
    public static final String ID = "gretl.ftp-download";
    public static final String SYMBOL = "FtpDownload";

    private FtpDownloadOperation() {
    }

    public static OperationType<FtpDownloadRequest, FtpDownloadResult> type() {
        // Starts from the seven shared connection fields, so both FTP operations accept the same
        // server, user and password keywords. The setter lambdas cast to FtpDownloadBuilder, which
        // holds because this type registers FtpDownloadBuilder::new as its builder factory.
        List<InputField<FtpDownloadRequest, ?>> inputs = new ArrayList<>(FtpFields.commonInputs());
        inputs.add(new InputField<>("remoteDir", "text", "Remote FTP directory", true,
                Optional.empty(), List.of(), "remoteDir = '/incoming'", FtpFields::text,
                (builder, value) -> ((FtpDownloadBuilder) builder).setRemoteDir(value)));
        inputs.add(new InputField<>("localDir", "path", "Local download directory", true,
                Optional.empty(), List.of(), "localDir = workPath('download')", FtpFields::path,
                (builder, value) -> ((FtpDownloadBuilder) builder).setLocalDir(value)));
        // Optional, with an empty list as default; the handler reads an empty list as "download
        // everything the directory listing returns". FtpFields.remoteNames checks each entry while
        // the script is read.
        InputField<FtpDownloadRequest, List<String>> files = new InputField<>("remoteFiles", "list",
                "Remote file names or wildcard patterns; empty means all", false,
                Optional.of(List.of()), List.of(), "remoteFiles = ['*.zip']",
                FtpFields::remoteNames,
                (builder, value) -> ((FtpDownloadBuilder) builder).setRemoteFiles(value));
        inputs.add(files);
        // The allowed values match what FtpFields.fileType accepts after upper-casing, so 'binary'
        // is stored as BINARY.
        inputs.add(new InputField<>("fileType", "text", "ASCII or BINARY transfer mode", false,
                Optional.of("ASCII"), List.of("ASCII", "BINARY"), "fileType = 'BINARY'",
                FtpFields::fileType,
                (builder, value) -> ((FtpDownloadBuilder) builder).setFileType(value)));
        // Default true matches the builder field, so omitting the keyword replaces existing local
        // files.
        inputs.add(new InputField<>("overwrite", "boolean", "Replace existing local files", false,
                Optional.of(true), List.of(), "overwrite = false", FtpFields::bool,
                (builder, value) -> ((FtpDownloadBuilder) builder).setOverwrite(value)));
        OutputField<FtpDownloadResult, List<Path>> downloadedFiles = Fields.output("files",
                "list", "Downloaded files", false, FtpDownloadResult::files);
        OutputField<FtpDownloadResult, Long> bytes = Fields.output("bytes", "integer",
                "Downloaded bytes", false, FtpDownloadResult::bytes);
        return new OperationType<>(ID, SYMBOL, "Download files from an FTP directory",
                FtpDownloadRequest.class, FtpDownloadResult.class, FtpDownloadBuilder::new,
                FtpDownloadHandler::new, inputs, List.of(downloadedFiles, bytes),
                """
                        task('download', FtpDownload) {
                            server = 'ftp.example.ch'
                            user = 'ftp-user'
                            password = secret('ftpPassword')
                            remoteDir = '/incoming'
                            localDir = workPath('download')
                            remoteFiles = ['*.zip']
                        }
                        """);
    }

    /** Typed FTP download request. */
    public record FtpDownloadRequest(FtpConnection connection, String remoteDir, Path localDir,
                                     List<String> remoteFiles, String fileType, boolean overwrite) {
        /** Creates a request with immutable wildcard patterns. */
        public FtpDownloadRequest {
            // List.copyOf rejects a null list or null entries with a NullPointerException, and
            // later changes to the caller's list have no effect on the request.
            remoteFiles = List.copyOf(remoteFiles);
        }
    }

    /** Typed FTP download result. */
    public record FtpDownloadResult(List<Path> files, long bytes) {
        /** Creates a result with an immutable file list. */
        public FtpDownloadResult {
            // Same copy rule as the request, so the paths handed on cannot be changed through the
            // result.
            files = List.copyOf(files);
        }
    }

    /** Builder for pattern-aware FTP downloads. */
    public static final class FtpDownloadBuilder extends FtpFields.BaseFtpBuilder<FtpDownloadRequest> {
        private String remoteDir;
        private Path localDir;
        /**
         * These initial values repeat the defaults declared in type(); both places have to agree.
         */
        private List<String> remoteFiles = List.of();
        private String fileType = "ASCII";
        private boolean overwrite = true;

        /** Sets the remote directory. */
        public FtpDownloadBuilder setRemoteDir(String value) {
            remoteDir = value;
            return this;
        }

        /** Sets the local download directory. */
        public FtpDownloadBuilder setLocalDir(Path value) {
            localDir = value;
            return this;
        }

        /** Sets explicit remote names or wildcard patterns. */
        public FtpDownloadBuilder setRemoteFiles(List<String> value) {
            // A null list falls back to an empty one, which means all files, instead of failing
            // later in build().
            remoteFiles = value == null ? List.of() : value;
            return this;
        }

        /** Sets the transfer type. */
        public FtpDownloadBuilder setFileType(String value) {
            fileType = value;
            return this;
        }

        /** Sets whether existing local files can be replaced. */
        public FtpDownloadBuilder setOverwrite(Boolean value) {
            // A null argument sets false, not the default true.
            overwrite = Boolean.TRUE.equals(value);
            return this;
        }

        @Override
        public FtpDownloadRequest build() {
            // Checked first, so a missing localDir is reported before any bad remote name or
            // connection setting.
            if (localDir == null) {
                throw new IllegalArgumentException("localDir is missing");
            }
            // Patterns are checked again here with the wildcard flag true, which also covers lists
            // set through setRemoteFiles directly rather than through FtpFields.remoteNames.
            for (String file : remoteFiles) {
                FtpSupport.validateRemoteName(file, true);
            }
            // connection() validates the shared settings. Making localDir absolute and normalized
            // here lets the handler's startsWith check compare like with like; with working
            // directory /w, 'dl/./x' becomes /w/dl/x.
            return new FtpDownloadRequest(connection(), requiredRemoteDir(remoteDir),
                    localDir.toAbsolutePath().normalize(), remoteFiles, fileType, overwrite);
        }
    }

    /**
     * Runs one download per request: prepares the local directory, opens the session, picks the
     * remote names, then stores each file in turn. A failure stops the loop and leaves the files
     * already moved into place.
     */
    static final class FtpDownloadHandler implements OperationHandler<FtpDownloadRequest, FtpDownloadResult> {
        @Override
        public FtpDownloadResult execute(FtpDownloadRequest request,
                                         OperationContext context) throws Exception {
            Path localDirectory = request.localDir();
            // exists ignores links, but isDirectory follows them, so a symbolic link to a
            // directory is accepted while a regular file at this path fails.
            if (Files.exists(localDirectory, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isDirectory(localDirectory)) {
                throw new FtpTaskException("FTP_LOCAL_DIR", msg(context, "task.ftp.localDir"),
                        "prepare", null);
            }
            // This step and the check above run before the try below, so their failures are
            // neither wrapped nor passed to logFailure.
            Files.createDirectories(localDirectory);
            // Try-with-resources closes the session before either catch clause runs, so failures
            // are logged after the connection is closed.
            try (FtpSupport.FtpSession session = FtpSupport.open(request.connection(), context)) {
                // The transfer mode is set once for the whole session, before any listing or
                // retrieval.
                FtpSupport.setFileType(session.client(), request.fileType());
                // An empty remoteFiles list takes the whole directory listing; otherwise the given
                // names and patterns are expanded against the remote directory.
                List<String> files = request.remoteFiles().isEmpty()
                        ? FtpSupport.list(session.client(), request.remoteDir(), context)
                        : FtpSupport.expand(session.client(), request.remoteDir(),
                        request.remoteFiles(), context);
                List<Path> downloaded = new ArrayList<>();
                long bytes = 0L;
                int index = 0;
                for (String file : files) {
                    // Each resolved name is checked with the wildcard flag false, so names that
                    // come from the server get the same check as explicit plain names.
                    FtpSupport.validateRemoteName(file, false);
                    Path target = localDirectory.resolve(file).normalize();
                    // With localDirectory /w/dl, a name such as '../x' resolves to /w/x, fails
                    // here and aborts before anything is written. Path.startsWith compares whole
                    // name elements, so /w/dl2 does not count as inside /w/dl.
                    if (!target.startsWith(localDirectory)) {
                        throw new FtpTaskException("FTP_LOCAL_PATH", msg(context, "task.ftp.localPath"),
                                "prepare", null);
                    }
                    // Rejects an existing target when overwrite is off, and any existing target
                    // that is not a regular file; a missing target passes.
                    prepareTarget(target, request.overwrite(), context);
                    // Download into a hidden temporary file first, then move it into place
                    Path temporary = Files.createTempFile(localDirectory,
                            "." + target.getFileName() + ".", ".part");
                    try {
                        // retrieve's return value is added as this file's byte count. The remote
                        // path is joined with the session's separator, not the local one.
                        bytes += FtpSupport.retrieve(session.client(),
                                FtpSupport.join(request.remoteDir(), file, session.separator()),
                                temporary, context);
                        // Moved only after the full transfer. downloaded and index grow only for
                        // files that reached their final place.
                        moveIntoPlace(temporary, target, request.overwrite());
                        downloaded.add(target);
                        index++;
                        // Reports finished files against the total, e.g. 3 of 5 after the third
                        // move.
                        context.progress(new Progress("ftp-download", index,
                                OptionalLong.of(files.size()), "files"));
                    } catch (FtpTaskException exception) {
                        // The .part file is removed before rethrowing; a failed delete is attached
                        // as a suppressed exception.
                        deleteQuietly(temporary, exception);
                        throw exception;
                    } catch (IOException exception) {
                        deleteQuietly(temporary, exception);
                        throw new FtpTaskException("FTP_IO", msg(context, "task.ftp.io"),
                                "download", exception);
                    }
                }
                // Reached only after every listed file was stored; the counts are passed as
                // strings.
                context.log().log(LogLevel.INFO, "gretl.ftp.download.finished",
                        msg(context, "task.ftp.download.finished"),
                        Map.of("ftp.files", Integer.toString(downloaded.size()),
                                "ftp.bytes", Long.toString(bytes)), null);
                return new FtpDownloadResult(downloaded, bytes);
            } catch (FtpTaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (IOException exception) {
                FtpTaskException wrapped = new FtpTaskException("FTP_IO",
                        msg(context, "task.ftp.io"), "download", exception);
                logFailure(context, wrapped);
                throw wrapped;
            }
        }

        /**
         * With NOFOLLOW_LINKS a symbolic link at the target counts as existing and, not being a
         * regular file itself, is refused even with overwrite; a directory is refused the same
         * way.
         */
        private static void prepareTarget(Path target, boolean overwrite,
                                          OperationContext context) throws IOException {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (!overwrite) {
                    throw new FtpTaskException("FTP_TARGET_EXISTS",
                            msg(context, "task.ftp.targetExists"), "prepare", null);
                }
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new FtpTaskException("FTP_TARGET_UNSAFE",
                            msg(context, "task.ftp.targetUnsafe"), "prepare", null);
                }
            }
        }

        /**
         * With overwrite, tries an atomic move first so a reader never sees a half-written
         * target. If the file system refuses atomic moves, it falls back to a plain move with the
         * same overwrite rule. Without overwrite, the move is a plain one, so a target that
         * appeared during the transfer makes the move fail instead of being replaced.
         */
        private static void moveIntoPlace(Path temporary, Path target,
                                          boolean overwrite) throws IOException {
            StandardCopyOption[] options = overwrite
                    ? new StandardCopyOption[]{StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING}
                    : new StandardCopyOption[0];
            try {
                // With no options and overwrite off, an existing target makes the move throw an
                // IOException, which the caller turns into FTP_IO.
                Files.move(temporary, target, options);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Only an overwrite asks for an atomic move, so the fallback replaces as well.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        /**
         * Keeps the original failure as the exception that is thrown; a failed delete shows up
         * only among its suppressed exceptions.
         */
        private static void deleteQuietly(Path path, Throwable primary) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException cleanup) {
                primary.addSuppressed(cleanup);
            }
        }

        /**
         * Logs at WARN, with the failure's phase as the ftp.phase attribute and the exception
         * attached.
         */
        private static void logFailure(OperationContext context, FtpTaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.ftp.download.failed",
                    msg(context, "task.ftp.download.failed"),
                    Map.of("ftp.phase", exception.phase()), exception);
        }

        /**
         * Looks up the message text by key in the operation's locale.
         */
        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }
}
