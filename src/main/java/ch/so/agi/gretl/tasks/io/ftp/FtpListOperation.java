/*
 * Lists the file names in one remote FTP directory. type() adds remoteDir to the shared connection
 * fields and exposes the names as the files output. FtpListBuilder checks them into an
 * FtpListRequest. FtpListHandler opens a session, reads the listing, logs the count and returns
 * the names as an immutable list. I/O failures inside the session are wrapped as FtpTaskException
 * with phase "list", and each FtpTaskException caught there is logged at WARN before it is
 * rethrown.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Definition and implementation of the FTP directory-listing operation. */
public final class FtpListOperation {
    public static final String ID = "gretl.ftp-list";
    public static final String SYMBOL = "FtpList";

    private FtpListOperation() {
    }

    public static OperationType<FtpListRequest, FtpListResult> type() {
        // The setter casts to FtpListBuilder, which holds because this type registers
        // FtpListBuilder::new as its builder factory.
        List<InputField<FtpListRequest, ?>> inputs = new ArrayList<>(FtpFields.commonInputs());
        inputs.add(new InputField<>("remoteDir", "text", "Remote FTP directory", true,
                Optional.empty(), List.of(), "remoteDir = '/incoming'", FtpFields::text,
                (builder, value) -> ((FtpListBuilder) builder).setRemoteDir(value)));
        OutputField<FtpListResult, List<String>> files = Fields.output("files", "list",
                "Remote file names", false, FtpListResult::files);
        return new OperationType<>(ID, SYMBOL, "List files in an FTP directory",
                FtpListRequest.class, FtpListResult.class, FtpListBuilder::new,
                FtpListHandler::new, inputs, List.of(files),
                """
                        task('list', FtpList) {
                            server = 'ftp.example.ch'
                            user = 'ftp-user'
                            password = secret('ftpPassword')
                            remoteDir = '/incoming'
                        }
                        """);
    }

    /** Typed FTP listing request. */
    public record FtpListRequest(FtpConnection connection, String remoteDir) {
    }

    /** Typed FTP listing result. */
    public record FtpListResult(List<String> files) {
        /** Creates a result with an immutable file list. */
        public FtpListResult {
            // List.copyOf rejects a null list or null entries and detaches the result from the
            // list it was given.
            files = List.copyOf(files);
        }
    }

    /** Builder for FTP directory listings. */
    public static final class FtpListBuilder extends FtpFields.BaseFtpBuilder<FtpListRequest> {
        private String remoteDir;

        /** Sets the remote directory. */
        public void setRemoteDir(String value) {
            remoteDir = value;
        }

        @Override
        public FtpListRequest build() {
            // connection() runs before requiredRemoteDir, so a bad connection setting is reported
            // ahead of a missing remoteDir.
            return new FtpListRequest(connection(), requiredRemoteDir(remoteDir));
        }
    }

    static final class FtpListHandler implements OperationHandler<FtpListRequest, FtpListResult> {
        @Override
        public FtpListResult execute(FtpListRequest request,
                                     OperationContext context) throws Exception {
            // Try-with-resources closes the session before either catch clause runs.
            try (FtpSupport.FtpSession session = FtpSupport.open(request.connection(), context)) {
                // No transfer mode is set here; only the listing is read.
                List<String> files = FtpSupport.list(session.client(), request.remoteDir(), context);
                context.log().log(LogLevel.INFO, "gretl.ftp.list.finished",
                        msg(context, "task.ftp.list.finished"),
                        Map.of("ftp.files", Integer.toString(files.size())), null);
                return new FtpListResult(files);
            } catch (FtpTaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (IOException exception) {
                FtpTaskException wrapped = new FtpTaskException("FTP_IO",
                        msg(context, "task.ftp.io"), "list", exception);
                logFailure(context, wrapped);
                throw wrapped;
            }
        }

        /**
         * Writes the same kind of WARN record as the download's failure log, but under the list
         * event key.
         */
        private static void logFailure(OperationContext context, FtpTaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.ftp.list.failed",
                    msg(context, "task.ftp.list.failed"),
                    Map.of("ftp.phase", exception.phase()), exception);
        }

        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }
}
