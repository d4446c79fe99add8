/*
 * Provides the `FtpDelete` task, which removes files from one remote FTP directory. `type()`
 * combines the shared FTP connection inputs with `remoteDir` and `remoteFiles`. `FtpDeleteBuilder`
 * checks the patterns and builds a `FtpDeleteRequest`. `FtpDeleteHandler` opens a session and
 * resolves the names to delete, either by listing the whole directory or by expanding the
 * patterns. It deletes each file by its joined remote path, reporting progress per file, then logs
 * and returns the deleted names with their count. I/O errors are wrapped as `FTP_IO` with phase
 * `"delete"`, and every task failure is logged as a warning.
 */
package ch.so.agi.gretl.tasks.io.ftp;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

public final class FtpDeleteOperation {
  public static final String ID = "gretl.ftp-delete";
  public static final String SYMBOL = "FtpDelete";

  private FtpDeleteOperation() {}

  public static OperationType<FtpDeleteRequest, FtpDeleteResult> type() {
    // Copied into a new `ArrayList` so task-specific fields can be appended after the shared ones.
    List<InputField<FtpDeleteRequest, ?>> inputs =
        new ArrayList<>(FtpFields.commonInputs());
    inputs.add(
        new InputField<>(
            "remoteDir",
            "text",
            "Remote FTP directory",
            true,
            Optional.empty(),
            List.of(),
            "remoteDir = '/incoming'",
            FtpFields::text,
            (builder, value) -> ((FtpDeleteBuilder) builder).setRemoteDir(value)));
    // Optional and defaulting to an empty list, which the handler treats as "delete every file".
    InputField<FtpDeleteRequest, List<String>> remoteFiles =
        new InputField<>(
            "remoteFiles",
            "list",
            "Remote file names or wildcard patterns; empty means all",
            false,
            Optional.of(List.of()),
            List.of(),
            "remoteFiles = ['*.tmp']",
            FtpFields::remoteNames,
            (builder, value) -> ((FtpDeleteBuilder) builder).setRemoteFiles(value));
    inputs.add(remoteFiles);
    OutputField<FtpDeleteResult, List<String>> files =
        Fields.output(
            "files", "list", "Deleted remote file names", false, FtpDeleteResult::files);
    OutputField<FtpDeleteResult, Integer> count =
        Fields.output(
            "count", "integer", "Number of deleted files", false, FtpDeleteResult::count);
    return new OperationType<>(
        ID,
        SYMBOL,
        "Delete files from an FTP directory",
        FtpDeleteRequest.class,
        FtpDeleteResult.class,
        FtpDeleteBuilder::new,
        FtpDeleteHandler::new,
        inputs,
        List.of(files, count),
        """
        task('delete', FtpDelete) {
            server = 'ftp.example.ch'
            user = 'ftp-user'
            password = secret('ftpPassword')
            remoteDir = '/incoming'
            remoteFiles = ['*.tmp']
        }
        """);
  }

  public record FtpDeleteRequest(
      FtpConnection connection, String remoteDir, List<String> remoteFiles) {
    public FtpDeleteRequest {
      // `List.copyOf` makes the request immutable and throws on a null list or a null element, so
      // later changes to the builder's list cannot leak in.
      remoteFiles = List.copyOf(remoteFiles);
    }
  }

  public record FtpDeleteResult(List<String> files, int count) {
    public FtpDeleteResult {
      files = List.copyOf(files);
    }
  }

  public static final class FtpDeleteBuilder
      extends FtpFields.BaseFtpBuilder<FtpDeleteRequest> {
    private String remoteDir;
    private List<String> remoteFiles = List.of();

    public FtpDeleteBuilder setRemoteDir(String value) {
      remoteDir = value;
      return this;
    }

    public FtpDeleteBuilder setRemoteFiles(List<String> value) {
      // Null is mapped to an empty list, so the request's copy never sees a null list.
      remoteFiles = value == null ? List.of() : value;
      return this;
    }

    @Override
    public FtpDeleteRequest build() {
      // Patterns are checked here with flag `true`, before any connection is opened, so a bad
      // entry fails without touching the server.
      for (String name : remoteFiles) FtpSupport.validateRemoteName(name, true);
      return new FtpDeleteRequest(connection(), requiredRemoteDir(remoteDir), remoteFiles);
    }
  }

  static final class FtpDeleteHandler
      implements OperationHandler<FtpDeleteRequest, FtpDeleteResult> {
    @Override
    public FtpDeleteResult execute(FtpDeleteRequest request, OperationContext context)
        throws Exception {
      try {
        // The session is closed when this block ends, before either catch clause runs.
        try (FtpSupport.FtpSession session = FtpSupport.open(request.connection(), context)) {
          // No patterns given: delete every file in the remote directory
          List<String> names =
              request.remoteFiles().isEmpty()
                  ? FtpSupport.list(session.client(), request.remoteDir(), context)
                  : FtpSupport.expand(
                      session.client(), request.remoteDir(), request.remoteFiles(), context);
          List<String> deleted = new ArrayList<>();
          int index = 0;
          for (String name : names) {
            // Names returned by the server are checked again, with flag `false`, before being
            // joined to the directory path.
            FtpSupport.validateRemoteName(name, false);
            FtpSupport.delete(
                session.client(),
                FtpSupport.join(request.remoteDir(), name, session.separator()),
                context);
            deleted.add(name);
            index++;
            // Progress counts finished deletions, e.g. with 3 names it reports 1 of 3, 2 of 3,
            // then 3 of 3.
            context.progress(
                new Progress("ftp-delete", index, OptionalLong.of(names.size()), "files"));
          }
          context
              .log()
              .log(
                  LogLevel.INFO,
                  "gretl.ftp.delete.finished",
                  msg(context, "task.ftp.delete.finished"),
                  Map.of("ftp.files", Integer.toString(deleted.size())),
                  null);
          // Files deleted before a failure stay deleted; the result is only returned when every
          // delete succeeds.
          return new FtpDeleteResult(deleted, deleted.size());
        }
      } catch (FtpTaskException exception) {
        logFailure(context, exception);
        throw exception;
      } catch (IOException exception) {
        FtpTaskException wrapped =
            new FtpTaskException("FTP_IO", msg(context, "task.ftp.io"), "delete", exception);
        logFailure(context, wrapped);
        throw wrapped;
      }
    }

    private static void logFailure(OperationContext context, FtpTaskException exception) {
      context
          .log()
          .log(
              LogLevel.WARN,
              "gretl.ftp.delete.failed",
              msg(context, "task.ftp.delete.failed"),
              Map.of("ftp.phase", exception.phase()),
              exception);
    }

    private static String msg(OperationContext context, String key, Object... args) {
      return Messages.format(context.locale(), key, args);
    }
  }
}
