/*
 * Provides the `Gzip` task, which writes a GZIP-compressed copy of one file. `type()` declares the
 * task's inputs (`dataFile`, `gzipFile`, `overwrite`) and its outputs (`file`, `bytes`). Values
 * flow through `path`/`bool` into `GzipBuilder`, which turns them into an absolute `GzipRequest`.
 * `GzipHandler` checks the request and prepares the target directory. It then streams the source
 * through GZIP into a hidden `.part` file beside the target, checking cancellation and the time
 * budget before each 8 KiB read. Finally it moves the file into place and returns the target with
 * its compressed size.
 */
package ch.so.agi.gretl.tasks.io.archive;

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
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.zip.GZIPOutputStream;

public final class GzipOperation {
  public static final String ID = "gretl.gzip";
  public static final String SYMBOL = "Gzip";

  private GzipOperation() {}

  /**
   * Builds the task descriptor; each input field pairs a converter for raw script values with a
   * setter on the `GzipBuilder` instance the runtime creates through `GzipBuilder::new`.
   */
  public static OperationType<GzipRequest, GzipResult> type() {
    InputField<GzipRequest, Path> dataFile =
        new InputField<>(
            "dataFile",
            "path",
            "Existing input file to compress",
            true,
            Optional.empty(),
            List.of(),
            "dataFile = file('data/input.xml')",
            GzipOperation::path,
            (builder, value) -> ((GzipBuilder) builder).setDataFile(value));
    InputField<GzipRequest, Path> gzipFile =
        new InputField<>(
            "gzipFile",
            "path",
            "GZIP output file",
            true,
            Optional.empty(),
            List.of(),
            "gzipFile = workPath('out/input.xml.gz')",
            GzipOperation::path,
            (builder, value) -> ((GzipBuilder) builder).setGzipFile(value));
    InputField<GzipRequest, Boolean> overwrite =
        new InputField<>(
            "overwrite",
            "boolean",
            "Replace an existing output file",
            false,
            Optional.of(true),
            List.of(),
            "overwrite = false",
            GzipOperation::bool,
            (builder, value) -> ((GzipBuilder) builder).setOverwrite(value));
    OutputField<GzipResult, Path> file =
        Fields.output(
            "file", "path", "Written GZIP file", false, GzipResult::file);
    OutputField<GzipResult, Long> bytes =
        Fields.output(
            "bytes", "integer", "Size of the GZIP file", false, GzipResult::bytes);
    return new OperationType<>(
        ID,
        SYMBOL,
        "Write a GZIP-compressed copy of a file",
        GzipRequest.class,
        GzipResult.class,
        GzipBuilder::new,
        GzipHandler::new,
        List.of(dataFile, gzipFile, overwrite),
        List.of(file, bytes),
        """
        task('compress', Gzip) {
            dataFile = file('data/input.xml')
            gzipFile = workPath('out/input.xml.gz')
        }
        """);
  }

  /**
   * Accepts only an actual `Boolean`; text such as `"true"` or any other type is rejected rather
   * than parsed.
   */
  private static Boolean bool(Object value) {
    if (value instanceof Boolean booleanValue) return booleanValue;
    throw new IllegalArgumentException("overwrite must be true or false");
  }

  /**
   * Accepts a `Path` or any text and rejects blank paths. It normalizes the result, so
   * `"out/./a/../x.gz"` becomes `"out/x.gz"`; relative paths stay relative until `build()`.
   */
  private static Path path(Object value) {
    Path path;
    if (value instanceof Path direct) path = direct;
    else if (value instanceof CharSequence text) path = Path.of(text.toString());
    else throw new IllegalArgumentException("Path must be a Path or text");
    if (path.toString().isBlank()) throw new IllegalArgumentException("Path must not be blank");
    return path.normalize();
  }

  /**
   * The compact constructor rejects null paths even when the record is built directly, without the
   * builder's own checks.
   */
  public record GzipRequest(Path dataFile, Path gzipFile, boolean overwrite) {
    public GzipRequest {
      Objects.requireNonNull(dataFile, "dataFile");
      Objects.requireNonNull(gzipFile, "gzipFile");
    }
  }

  public record GzipResult(Path file, long bytes) {}

  public static final class GzipBuilder implements ConfigBuilder<GzipRequest> {
    private Path dataFile;
    private Path gzipFile;
    /**
     * Starts as `true`, matching the field's declared default, so a script that never sets
     * `overwrite` replaces an existing file.
     */
    private boolean overwrite = true;

    public void setDataFile(Path value) {
      dataFile = value;
    }

    public void setGzipFile(Path value) {
      gzipFile = value;
    }

    /**
     * A null value counts as `false`, because only `Boolean.TRUE` compares equal.
     */
    public void setOverwrite(Boolean value) {
      overwrite = Boolean.TRUE.equals(value);
    }

    @Override
    public GzipRequest build() {
      if (dataFile == null) throw new IllegalArgumentException("dataFile is missing");
      if (gzipFile == null) throw new IllegalArgumentException("gzipFile is missing");
      // Relative paths are resolved against the process working directory here, so the later
      // same-path check compares two absolute, normalized paths.
      return new GzipRequest(
          dataFile.toAbsolutePath().normalize(),
          gzipFile.toAbsolutePath().normalize(),
          overwrite);
    }
  }

  static final class GzipHandler implements OperationHandler<GzipRequest, GzipResult> {
    @Override
    public GzipResult execute(GzipRequest request, OperationContext context) throws Exception {
      CancellationToken cancellation = context.cancellation();
      cancellation.throwIfCancellationRequested();
      Path source = request.dataFile();
      Path target = request.gzipFile();
      // Compares the paths by value, so `data/a.xml` and `./data/a.xml` both resolve to the same
      // request path and are refused.
      if (source.equals(target)) {
        throw new GzipTaskException(
            "GZIP_TARGET_INVALID", msg(context, "task.gzip.samePath"), "prepare", null);
      }
      // Directories, missing files and unreadable files all fail here, before any output is
      // created.
      if (!Files.isRegularFile(source) || !Files.isReadable(source)) {
        throw new GzipTaskException("GZIP_INPUT", msg(context, "task.gzip.input"), "prepare", null);
      }
      prepareTarget(target, request.overwrite(), context);
      // The size is read once up front and used only as the progress total; the loop reads until
      // end of stream whatever this value is.
      long sourceBytes = Files.size(source);
      // Write to a temporary file next to the target, then move it into place
      Path temporary =
          Files.createTempFile(
              target.getParent(), "." + target.getFileName() + ".", ".part");
      // The temporary file is named `.` + target name + a random part + `.part`, e.g.
      // `.input.xml.gz.123.part`, in the target's own directory. `prepareTarget` has created that
      // directory before this point.
      try {
        // The streams close in reverse order when this block ends, so GZIP writes its trailer
        // before the move; moving inside the block would install a truncated file.
        try (InputStream input = Files.newInputStream(source);
            OutputStream output = Files.newOutputStream(temporary);
            GZIPOutputStream gzip = new GZIPOutputStream(output)) {
          byte[] buffer = new byte[8192];
          long readTotal = 0;
          while (true) {
            // Cancellation and the time budget are checked before every read, so a stop takes
            // effect within one 8 KiB chunk.
            cancellation.throwIfCancellationRequested();
            if (context.budget().expired()) {
              throw new GzipTaskException(
                  "GZIP_TIMEOUT", msg(context, "task.gzip.timeout"), "execute", null);
            }
            int read = input.read(buffer);
            if (read < 0) break;
            gzip.write(buffer, 0, read);
            readTotal += read;
            // Progress counts uncompressed bytes read, e.g. after two full chunks of a 20000-byte
            // file it reports 16384 of 20000.
            context.progress(
                new Progress(
                    "gzip", readTotal, OptionalLong.of(sourceBytes), "bytes"));
          }
        }
        // Runs only after all streams are closed; on success the temporary file no longer exists,
        // since it has become the target.
        moveIntoPlace(temporary, target, request.overwrite());
        // Measured after the move, so the reported size is the compressed file on disk.
        long bytes = Files.size(target);
        context
            .log()
            .log(
                LogLevel.INFO,
                "gretl.gzip.finished",
                msg(context, "task.gzip.finished"),
                Map.of(
                    "file.name", target.getFileName().toString(),
                    "file.bytes", Long.toString(bytes)),
                null);
        return new GzipResult(target, bytes);
      } catch (GzipTaskException exception) {
        deleteQuietly(temporary, exception);
        logFailure(context, target, exception);
        throw exception;
      } catch (IOException exception) {
        deleteQuietly(temporary, exception);
        GzipTaskException wrapped =
            new GzipTaskException("GZIP_IO", msg(context, "task.gzip.io"), "execute", exception);
        logFailure(context, target, wrapped);
        throw wrapped;
      } catch (RuntimeException exception) {
        deleteQuietly(temporary, exception);
        throw exception;
      }
    }

    private static void prepareTarget(Path target, boolean overwrite, OperationContext context)
        throws IOException {
      // `NOFOLLOW_LINKS` makes a symbolic link at the target count as existing and as not a
      // regular file. With overwrite enabled it is then refused as unsafe, not followed.
      if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
        if (!overwrite) {
          throw new GzipTaskException(
              "GZIP_TARGET_EXISTS", msg(context, "task.gzip.targetExists"), "prepare", null);
        }
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
          throw new GzipTaskException(
              "GZIP_TARGET_UNSAFE", msg(context, "task.gzip.targetUnsafe"), "prepare", null);
        }
      }
      // A path with no parent, such as a root, has no directory to hold the temporary file, so it
      // is refused.
      if (target.getParent() == null) {
        throw new GzipTaskException(
            "GZIP_TARGET_INVALID", msg(context, "task.gzip.targetInvalid"), "prepare", null);
      }
      // Creates any missing parent directories and does nothing if they already exist.
      Files.createDirectories(target.getParent());
    }

    /**
     * With overwrite set, an existing target is replaced atomically where possible, or by a plain
     * replacing move where not.
     */
    private static void moveIntoPlace(Path temporary, Path target, boolean overwrite)
        throws IOException {
      StandardCopyOption[] options =
          overwrite
              ? new StandardCopyOption[] {
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
              }
              : new StandardCopyOption[0];
      // Without overwrite the move is a plain one, which fails if a file appeared at the target
      // after prepareTarget; an atomic move (a rename) would silently replace it.
      try {
        Files.move(temporary, target, options);
      } catch (AtomicMoveNotSupportedException exception) {
        // Fall back to a plain move where the file system cannot move atomically
        // Only an overwrite asks for an atomic move, so it is the only case that gets here.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }

    /**
     * The log entry carries the target file name and the failing phase (`"prepare"` or
     * `"execute"`) as structured fields.
     */
    private static void logFailure(
        OperationContext context, Path target, GzipTaskException exception) {
      context
          .log()
          .log(
              LogLevel.WARN,
              "gretl.gzip.failed",
              msg(context, "task.gzip.failed"),
              Map.of(
                  "file.name", target.getFileName().toString(),
                  "gzip.phase", exception.phase()),
              exception);
    }

    /**
     * A failed cleanup is attached to the original exception as suppressed, so the first error
     * stays the one thrown.
     */
    private static void deleteQuietly(Path path, Throwable primary) {
      try {
        Files.deleteIfExists(path);
      } catch (IOException exception) {
        primary.addSuppressed(exception);
      }
    }

    /**
     * Resolves message keys in the locale of the running operation.
     */
    private static String msg(OperationContext context, String key, Object... args) {
      return Messages.format(context.locale(), key, args);
    }
  }
}
