/*
 * Applies an XSLT stylesheet file to an XML file and writes the result to an output file. type()
 * declares the inputs xslFile, xmlFile, outputFile and overwrite, plus the outputs file and bytes.
 * The builder turns the paths into absolute, normalized ones. The handler checks both inputs,
 * checks the target and transforms into a temporary ".part" file in the target directory. Only
 * after a complete transform does it move that file onto the target and return the target with its
 * size. Failures become XslTransformerTaskException with a code and phase, and the temporary file
 * is deleted on every failure path.
 */
package ch.so.agi.gretl.tasks.io.xslt;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import java.io.IOException;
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class XslTransformerOperation {
  public static final String ID = "gretl.xsl-transformer";
  public static final String SYMBOL = "XslTransformer";

  private XslTransformerOperation() {}

  /**
   * The setter lambdas cast to XslTransformerBuilder, so the builder factory passed below must
   * stay XslTransformerBuilder::new.
   */
  public static OperationType<XslTransformerRequest, XslTransformerResult> type() {
    // All three path fields share one converter, so text and Path values are accepted alike and
    // normalized.
    InputField<XslTransformerRequest, Path> xslFile =
        new InputField<>(
            "xslFile",
            "path",
            "Existing XSLT stylesheet",
            true,
            Optional.empty(),
            List.of(),
            "xslFile = file('xslt/transform.xsl')",
            XslTransformerOperation::path,
            (builder, value) -> ((XslTransformerBuilder) builder).setXslFile(value));
    InputField<XslTransformerRequest, Path> xmlFile =
        new InputField<>(
            "xmlFile",
            "path",
            "Existing XML file to transform",
            true,
            Optional.empty(),
            List.of(),
            "xmlFile = file('data/input.xml')",
            XslTransformerOperation::path,
            (builder, value) -> ((XslTransformerBuilder) builder).setXmlFile(value));
    InputField<XslTransformerRequest, Path> outputFile =
        new InputField<>(
            "outputFile",
            "path",
            "Transformed output file",
            true,
            Optional.empty(),
            List.of(),
            "outputFile = workPath('out/output.xml')",
            XslTransformerOperation::path,
            (builder, value) -> ((XslTransformerBuilder) builder).setOutputFile(value));
    // The default true must match the initial value of XslTransformerBuilder.overwrite.
    InputField<XslTransformerRequest, Boolean> overwrite =
        new InputField<>(
            "overwrite",
            "boolean",
            "Replace an existing output file",
            false,
            Optional.of(true),
            List.of(),
            "overwrite = false",
            XslTransformerOperation::bool,
            (builder, value) -> ((XslTransformerBuilder) builder).setOverwrite(value));
    // The outputs read the final target path and the size measured after the move.
    OutputField<XslTransformerResult, Path> file =
        Fields.output(
            "file", "path", "Written output file", false, XslTransformerResult::file);
    OutputField<XslTransformerResult, Long> bytes =
        Fields.output(
            "bytes", "integer", "Size of the output file", false, XslTransformerResult::bytes);
    return new OperationType<>(
        ID,
        SYMBOL,
        "Transform an XML file with an XSLT stylesheet",
        XslTransformerRequest.class,
        XslTransformerResult.class,
        XslTransformerBuilder::new,
        XslTransformerHandler::new,
        List.of(xslFile, xmlFile, outputFile, overwrite),
        List.of(file, bytes),
        """
        task('transform', XslTransformer) {
            xslFile = file('xslt/transform.xsl')
            xmlFile = file('data/input.xml')
            outputFile = workPath('out/output.xml')
        }
        """);
  }

  /**
   * Only a real Boolean is accepted; text such as "true" is rejected.
   */
  private static Boolean bool(Object value) {
    if (value instanceof Boolean booleanValue) return booleanValue;
    throw new IllegalArgumentException("overwrite must be true or false");
  }

  private static Path path(Object value) {
    Path path;
    // Text is turned into a Path here. Any other type, including null, is rejected.
    if (value instanceof Path direct) path = direct;
    else if (value instanceof CharSequence text) path = Path.of(text.toString());
    else throw new IllegalArgumentException("Path must be a Path or text");
    // The blank check runs on the built path, so Path.of("") is rejected here rather than becoming
    // a path to the current directory.
    if (path.toString().isBlank()) throw new IllegalArgumentException("Path must not be blank");
    return path.normalize();
  }

  public record XslTransformerRequest(
      Path xslFile, Path xmlFile, Path outputFile, boolean overwrite) {
    /**
     * overwrite is a primitive and needs no null check. Only the three paths can be missing.
     */
    public XslTransformerRequest {
      Objects.requireNonNull(xslFile, "xslFile");
      Objects.requireNonNull(xmlFile, "xmlFile");
      Objects.requireNonNull(outputFile, "outputFile");
    }
  }

  public record XslTransformerResult(Path file, long bytes) {}

  public static final class XslTransformerBuilder implements ConfigBuilder<XslTransformerRequest> {
    private Path xslFile;
    private Path xmlFile;
    private Path outputFile;
    private boolean overwrite = true;

    public void setXslFile(Path value) {
      xslFile = value;
    }

    public void setXmlFile(Path value) {
      xmlFile = value;
    }

    public void setOutputFile(Path value) {
      outputFile = value;
    }

    public void setOverwrite(Boolean value) {
      // null counts as false, so setting overwrite to null turns off the default of true.
      overwrite = Boolean.TRUE.equals(value);
    }

    @Override
    public XslTransformerRequest build() {
      // Fields are checked in the order xslFile, xmlFile, outputFile, and only the first missing
      // one is reported.
      if (xslFile == null) throw new IllegalArgumentException("xslFile is missing");
      if (xmlFile == null) throw new IllegalArgumentException("xmlFile is missing");
      if (outputFile == null) throw new IllegalArgumentException("outputFile is missing");
      // Relative paths resolve against the process working directory, so the handler always works
      // with absolute paths, and target.getParent() below is a directory rather than null for a
      // plain file name.
      return new XslTransformerRequest(
          xslFile.toAbsolutePath().normalize(),
          xmlFile.toAbsolutePath().normalize(),
          outputFile.toAbsolutePath().normalize(),
          overwrite);
    }
  }

  static final class XslTransformerHandler
      implements OperationHandler<XslTransformerRequest, XslTransformerResult> {
    @Override
    public XslTransformerResult execute(XslTransformerRequest request, OperationContext context)
        throws Exception {
      // Cancellation is checked once, before any file is touched. A transform that has already
      // started runs to the end.
      context.cancellation().throwIfCancellationRequested();
      Path target = request.outputFile();
      // The stylesheet is checked before the data file, so when both are missing only the
      // stylesheet is named, with code XSLT_INPUT.
      for (Path input : List.of(request.xslFile(), request.xmlFile())) {
        if (!Files.isRegularFile(input) || !Files.isReadable(input)) {
          throw new XslTransformerTaskException(
              "XSLT_INPUT", msg(context, "task.xslt.input", input), "prepare", null);
        }
      }
      // prepareTarget and createTempFile run before the try. Their failures leave execute without
      // the cleanup, wrapping or logFailure below.
      prepareTarget(target, request.overwrite(), context);
      // Write to a temporary file next to the target, then move it into place
      Path temporary =
          Files.createTempFile(target.getParent(), "." + target.getFileName() + ".", ".part");
      try {
        TransformerFactory factory = TransformerFactory.newInstance();
        final Transformer transformer;
        try {
          // A stylesheet that does not compile becomes XSLT_STYLESHEET in phase "compile", which
          // the log keeps apart from transform errors.
          transformer = factory.newTransformer(new StreamSource(request.xslFile().toFile()));
        } catch (TransformerConfigurationException exception) {
          throw new XslTransformerTaskException(
              "XSLT_STYLESHEET", msg(context, "task.xslt.stylesheet"), "compile", exception);
        }
        // The stream is closed before moveIntoPlace runs, so the whole output is written before
        // the move. An IOException from writing or closing is caught below as XSLT_IO.
        try (OutputStream output = Files.newOutputStream(temporary)) {
          transformer.transform(
              new StreamSource(request.xmlFile().toFile()), new StreamResult(output));
        } catch (TransformerException exception) {
          throw new XslTransformerTaskException(
              "XSLT_TRANSFORM", msg(context, "task.xslt.transform"), "execute", exception);
        }
        // The move happens only after a complete transform, so a failed run leaves an existing
        // target as it was.
        moveIntoPlace(temporary, target, request.overwrite());
        long bytes = Files.size(target);
        context
            .log()
            .log(
                LogLevel.INFO,
                "gretl.xslt.finished",
                msg(context, "task.xslt.finished"),
                Map.of(
                    "file.name", target.getFileName().toString(),
                    "file.bytes", Long.toString(bytes)),
                null);
        return new XslTransformerResult(target, bytes);
      } catch (XslTransformerTaskException exception) {
        deleteQuietly(temporary, exception);
        logFailure(context, target, exception);
        throw exception;
      } catch (IOException exception) {
        deleteQuietly(temporary, exception);
        XslTransformerTaskException wrapped =
            new XslTransformerTaskException(
                "XSLT_IO", msg(context, "task.xslt.io"), "execute", exception);
        logFailure(context, target, wrapped);
        throw wrapped;
      } catch (RuntimeException exception) {
        deleteQuietly(temporary, exception);
        throw exception;
      }
    }

    private static void prepareTarget(Path target, boolean overwrite, OperationContext context)
        throws IOException {
      // With NOFOLLOW_LINKS, a symbolic link at the target counts as existing. It is rejected even
      // with overwrite because the link itself is not a regular file.
      if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
        if (!overwrite) {
          throw new XslTransformerTaskException(
              "XSLT_TARGET_EXISTS", msg(context, "task.xslt.targetExists"), "prepare", null);
        }
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
          throw new XslTransformerTaskException(
              "XSLT_TARGET_UNSAFE", msg(context, "task.xslt.targetUnsafe"), "prepare", null);
        }
      }
      // Missing parent directories are created, for example out/ for workPath('out/output.xml').
      // If a parent is a regular file, an IOException is thrown.
      Files.createDirectories(target.getParent());
    }

    private static void moveIntoPlace(Path temporary, Path target, boolean overwrite)
        throws IOException {
      // Without overwrite the move has no REPLACE_EXISTING. A target that appeared after
      // prepareTarget makes Files.move throw, and that IOException is reported as XSLT_IO.
      StandardCopyOption[] options =
          overwrite
              ? new StandardCopyOption[] {
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
              }
              : new StandardCopyOption[0];
      try {
        Files.move(temporary, target, options);
      } catch (AtomicMoveNotSupportedException exception) {
        // Fall back to a plain move where the file system cannot move atomically
        // Only an overwrite asks for an atomic move, so it is the only case that gets here.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }

    /**
     * Only the file name is logged, together with the phase of the failure, and the exception is
     * attached as the cause.
     */
    private static void logFailure(
        OperationContext context, Path target, XslTransformerTaskException exception) {
      context
          .log()
          .log(
              LogLevel.WARN,
              "gretl.xslt.failed",
              msg(context, "task.xslt.failed"),
              Map.of(
                  "file.name", target.getFileName().toString(),
                  "xslt.phase", exception.phase()),
              exception);
    }

    /**
     * A failed delete is added as suppressed to the primary failure, so the original exception is
     * still the one that is thrown.
     */
    private static void deleteQuietly(Path path, Throwable primary) {
      try {
        Files.deleteIfExists(path);
      } catch (IOException exception) {
        primary.addSuppressed(exception);
      }
    }

    private static String msg(OperationContext context, String key, Object... args) {
      return Messages.format(context.locale(), key, args);
    }
  }
}
