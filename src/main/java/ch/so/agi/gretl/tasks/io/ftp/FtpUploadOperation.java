/*
 * Describes the FtpUpload operation and carries it out. type() lists its inputs and outputs, and
 * the builder collects the converted values into an FtpUploadRequest with absolute paths. The
 * handler checks every local file, opens one FTP session and stores the files one by one into
 * remoteDir under their own names. It returns the uploaded names with the summed bytes. FTP and IO
 * failures are logged once as gretl.ftp.upload.failed and rethrown as FtpTaskException, with IO
 * errors wrapped as FTP_IO.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

/** Definition and implementation of the FTP upload operation. */
public final class FtpUploadOperation {
    public static final String ID = "gretl.ftp-upload";
    public static final String SYMBOL = "FtpUpload";

    private FtpUploadOperation() {
    }

    /**
     * Assembles the shared connection inputs plus the upload-specific ones. Defaults given here
     * must match the builder field defaults.
     */
    public static OperationType<FtpUploadRequest, FtpUploadResult> type() {
        // Copies the shared inputs into a new list, so the upload inputs can be appended without
        // touching the list returned by commonInputs.
        List<InputField<FtpUploadRequest, ?>> inputs = new ArrayList<>(FtpFields.commonInputs());
        inputs.add(new InputField<>("remoteDir", "text", "Remote FTP directory", true,
                Optional.empty(), List.of(), "remoteDir = '/incoming'", FtpFields::text,
                (builder, value) -> ((FtpUploadBuilder) builder).setRemoteDir(value)));
        // The setter casts the builder, so it works only with the FtpUploadBuilder that this
        // type's builderFactory creates.
        InputField<FtpUploadRequest, List<Path>> files = new InputField<>("localFiles", "list",
                "Local files to upload", true, Optional.empty(), List.of(),
                "localFiles = [file('data/a.xtf'), file('data/b.xtf')]", FtpUploadOperation::paths,
                (builder, value) -> ((FtpUploadBuilder) builder).setLocalFiles(value));
        inputs.add(files);
        // The default ASCII matches the builder's initial fileType; ASCII and BINARY are the
        // listed allowed values.
        inputs.add(new InputField<>("fileType", "text", "ASCII or BINARY transfer mode", false,
                Optional.of("ASCII"), List.of("ASCII", "BINARY"), "fileType = 'BINARY'",
                FtpFields::fileType,
                (builder, value) -> ((FtpUploadBuilder) builder).setFileType(value)));
        OutputField<FtpUploadResult, List<String>> uploadedFiles = Fields.output("files",
                "list", "Uploaded remote file names", false, FtpUploadResult::files);
        OutputField<FtpUploadResult, Long> bytes = Fields.output("bytes", "integer",
                "Uploaded bytes", false, FtpUploadResult::bytes);
        return new OperationType<>(ID, SYMBOL, "Upload files to an FTP directory",
                FtpUploadRequest.class, FtpUploadResult.class, FtpUploadBuilder::new,
                FtpUploadHandler::new, inputs, List.of(uploadedFiles, bytes),
                """
                        task('upload', FtpUpload) {
                            server = 'ftp.example.ch'
                            user = 'ftp-user'
                            password = secret('ftpPassword')
                            remoteDir = '/incoming'
                            localFiles = [file('data/a.xtf'), file('data/b.xtf')]
                        }
                        """);
    }

    /** Accepts a list of Paths or texts; each goes through the same rules as localDir. */
    private static List<Path> paths(Object value) {
        // A non-list value or an empty list is rejected; from the command line,
        // localFiles=a.xtf,b.xtf arrives as a two-element list of texts.
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            throw new IllegalArgumentException("localFiles must be a list of at least one file");
        }
        // Each element goes through FtpFields.path.
        return list.stream().map(FtpFields::path).toList();
    }

    /** Typed FTP upload request. */
    public record FtpUploadRequest(FtpConnection connection, String remoteDir,
                                   List<Path> localFiles, String fileType) {
        public FtpUploadRequest {
            // List.copyOf makes the request's list unmodifiable and rejects null elements.
            localFiles = List.copyOf(localFiles);
        }
    }

    /** Typed FTP upload result. */
    public record FtpUploadResult(List<String> files, long bytes) {
        public FtpUploadResult {
            // Same copy as in the request: the result's file list is unmodifiable and null-free.
            files = List.copyOf(files);
        }
    }

    /** Builder for FTP uploads. */
    public static final class FtpUploadBuilder extends FtpFields.BaseFtpBuilder<FtpUploadRequest> {
        private String remoteDir;
        /**
         * Starts empty, so build() can tell that no files were set.
         */
        private List<Path> localFiles = List.of();
        private String fileType = "ASCII";

        public FtpUploadBuilder setRemoteDir(String value) {
            remoteDir = value;
            return this;
        }

        public FtpUploadBuilder setLocalFiles(List<Path> value) {
            // Null resets to the empty list, which build() then rejects.
            localFiles = value == null ? List.of() : value;
            return this;
        }

        public FtpUploadBuilder setFileType(String value) {
            fileType = value;
            return this;
        }

        @Override
        public FtpUploadRequest build() {
            if (localFiles.isEmpty()) {
                throw new IllegalArgumentException("localFiles is missing");
            }
            // Each path is made absolute against the working directory and normalized, e.g.
            // data/../a.xtf becomes <working dir>/a.xtf.
            return new FtpUploadRequest(connection(), requiredRemoteDir(remoteDir),
                    localFiles.stream().map(file -> file.toAbsolutePath().normalize()).toList(),
                    fileType);
        }
    }

    static final class FtpUploadHandler implements OperationHandler<FtpUploadRequest, FtpUploadResult> {
        @Override
        public FtpUploadResult execute(FtpUploadRequest request,
                                       OperationContext context) throws Exception {
            try {
                // Every local file is checked before a connection is opened.
                for (Path file : request.localFiles()) {
                    // A missing, non-regular or unreadable file fails with FTP_LOCAL_FILE in phase
                    // prepare, before any upload has started.
                    if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
                        throw new FtpTaskException("FTP_LOCAL_FILE",
                                msg(context, "task.ftp.localFile", file), "prepare", null);
                    }
                    // The local file name becomes the remote name, so it must pass the remote-name
                    // rules without wildcards; a name like a*.xtf throws IllegalArgumentException,
                    // which neither catch below handles, so it is not logged here.
                    FtpSupport.validateRemoteName(file.getFileName().toString(), false);
                }
                // Closing the session logs out and disconnects, both after the return and after
                // any failure.
                try (FtpSupport.FtpSession session = FtpSupport.open(request.connection(), context)) {
                    // The transfer mode is set once and applies to every file of this session.
                    FtpSupport.setFileType(session.client(), request.fileType());
                    List<String> uploaded = new ArrayList<>();
                    long bytes = 0L;
                    for (Path file : request.localFiles()) {
                        String name = file.getFileName().toString();
                        // Sizes add up per file, e.g. 1200 and 800 bytes give 2000; a failed store
                        // throws, and earlier uploads are not undone here.
                        bytes += FtpSupport.store(session.client(), file,
                                FtpSupport.join(request.remoteDir(), name, session.separator()),
                                context);
                        uploaded.add(name);
                        // Progress is reported after each file, e.g. 2 of 3 files.
                        context.progress(new Progress("ftp-upload", uploaded.size(),
                                OptionalLong.of(request.localFiles().size()), "files"));
                    }
                    context.log().log(LogLevel.INFO, "gretl.ftp.upload.finished",
                            msg(context, "task.ftp.upload.finished"),
                            Map.of("ftp.files", Integer.toString(uploaded.size()),
                                    "ftp.bytes", Long.toString(bytes)), null);
                    return new FtpUploadResult(uploaded, bytes);
                }
            } catch (FtpTaskException exception) {
                // Failures that already carry a code are logged and rethrown unchanged.
                logFailure(context, exception);
                throw exception;
            } catch (IOException exception) {
                // Any other IOException, such as one from login or from reading a file size,
                // becomes FTP_IO in phase upload, with the original as cause.
                FtpTaskException wrapped = new FtpTaskException("FTP_IO",
                        msg(context, "task.ftp.io"), "upload", exception);
                logFailure(context, wrapped);
                throw wrapped;
            }
        }

        private static void logFailure(OperationContext context, FtpTaskException exception) {
            // The phase tells where it failed, e.g. connect, login or upload; the exception itself
            // is passed as the error.
            context.log().log(LogLevel.WARN, "gretl.ftp.upload.failed",
                    msg(context, "task.ftp.upload.failed"),
                    Map.of("ftp.phase", exception.phase()), exception);
        }

        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }
}
