/*
 * Turns build-script values into an ExtractRequest and unpacks a ZIP archive into a directory, or
 * a GZIP stream into one file, under limits on expanded bytes and entry count. type() pairs each
 * input with a converter from this class and a setter on ExtractBuilder, whose build() checks that
 * ZIP gets an output directory and GZIP an output file. ExtractHandler checks that the archive
 * exists, dispatches to unzip or gunzip, and logs the elapsed time. unzip rejects entry paths that
 * leave the output directory, symlinks, case-insensitive duplicates and existing targets, and
 * shares one byte budget across all entries through copyEntry; both paths poll cancellation on
 * every loop pass.
 */
package ch.so.agi.gretl.tasks.io.archive;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/** Secure ZIP and single-file GZIP extraction with explicit resource limits. */
public final class ExtractOperation {
    public static final String ID = "gretl.extract";
    public static final String SYMBOL = "Extract";

    /** 4 GiB. */
    public static final long DEFAULT_MAX_EXPANDED_BYTES = 4L * 1024L * 1024L * 1024L;
    /**
     * Used as the field default and the builder's initial value, so an unset limit still passes
     * the request's positivity check.
     */
    public static final int DEFAULT_MAX_ENTRIES = 10_000;

    /**
     * Not instantiable; only the static factory and nested types are used.
     */
    private ExtractOperation() {}

    /**
     * Builds a new OperationType on each call; each setter lambda casts the generic builder to
     * ExtractBuilder, which is valid because ExtractBuilder::new is the builder factory passed
     * below.
     */
    public static OperationType<ExtractRequest, ExtractResult> type() {
        InputField<ExtractRequest, Path> archive = new InputField<>("archive", "path",
                "Existing archive file", true, Optional.empty(), List.of(),
                "archive = result('download').file", ExtractOperation::path,
                (builder, value) -> ((ExtractBuilder) builder).setArchive(value));

        // The compression converter uppercases with Locale.ROOT, so 'zip' and 'Gzip' are accepted
        // and stored as ZIP or GZIP.
        InputField<ExtractRequest, String> compression = new InputField<>("compression", "text",
                "ZIP oder GZIP", true, Optional.empty(), List.of("ZIP", "GZIP"),
                "compression = 'ZIP'", ExtractOperation::compression,
                (builder, value) -> ((ExtractBuilder) builder).setCompression(value));

        // Optional at field level because ExtractBuilder.build() decides, per compression, whether
        // this or outputFile must be set.
        InputField<ExtractRequest, Path> outputDirectory = new InputField<>("outputDirectory",
                "path", "Target directory for ZIP", false, Optional.empty(), List.of(),
                "outputDirectory = workPath('out')", ExtractOperation::path,
                (builder, value) -> ((ExtractBuilder) builder).setOutputDirectory(value));

        InputField<ExtractRequest, Path> outputFile = new InputField<>("outputFile", "path",
                "Target file for GZIP", false, Optional.empty(), List.of(),
                "outputFile = workPath('data.csv')", ExtractOperation::path,
                (builder, value) -> ((ExtractBuilder) builder).setOutputFile(value));

        InputField<ExtractRequest, Long> maxExpandedBytes = new InputField<>("maxExpandedBytes",
                "integer", "Maximum expanded bytes", false,
                Optional.of(DEFAULT_MAX_EXPANDED_BYTES), List.of(),
                "maxExpandedBytes = 4294967296L", ExtractOperation::positiveLong,
                (builder, value) -> ((ExtractBuilder) builder).setMaxExpandedBytes(value));

        InputField<ExtractRequest, Integer> maxEntries = new InputField<>("maxEntries",
                "integer", "Maximum number of ZIP entries", false,
                Optional.of(DEFAULT_MAX_ENTRIES), List.of(), "maxEntries = 10000",
                ExtractOperation::positiveInt,
                (builder, value) -> ((ExtractBuilder) builder).setMaxEntries(value));

        // Null for ZIP, since unzip passes null here, while gunzip passes null for directory.
        OutputField<ExtractResult, Path> file = Fields.output("file", "path",
                "Single GZIP file, otherwise null", true, ExtractResult::file);
        OutputField<ExtractResult, List<Path>> files = Fields.output("files", "list",
                "Completed regular files", false, ExtractResult::files);
        OutputField<ExtractResult, Path> directory = Fields.output("directory", "path",
                "ZIP output directory, otherwise null", true, ExtractResult::directory);
        OutputField<ExtractResult, Long> bytes = Fields.output("bytes", "integer",
                "Bytes actually extracted", false, ExtractResult::bytes);

        return new OperationType<>(ID, SYMBOL, "Extract a ZIP or GZIP archive",
                ExtractRequest.class, ExtractResult.class, ExtractBuilder::new,
                ExtractHandler::new,
                List.of(archive, compression, outputDirectory, outputFile, maxExpandedBytes,
                        maxEntries),
                List.of(file, files, directory, bytes), """
                        task('extract', Extract, dependsOn: 'download') {
                            archive = result('download').file
                            compression = 'ZIP'
                            outputDirectory = workPath('out')
                        }
                        """);
    }

    /**
     * Accepts a Path or any CharSequence and rejects blank text, then normalizes, e.g.
     * "out/./a/../b" becomes "out/b"; a relative path stays relative until the handler calls
     * toAbsolutePath.
     */
    private static Path path(Object value) {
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

    /**
     * Locale.ROOT keeps locale case rules out of the comparison; under a Turkish default locale,
     * "gzip".toUpperCase() would turn the i into a dotted capital and fail the GZIP match.
     */
    private static String compression(Object value) {
        if (!(value instanceof CharSequence text)) {
            throw new IllegalArgumentException("compression must be text");
        }
        String upper = text.toString().toUpperCase(Locale.ROOT);
        if (!upper.equals("ZIP") && !upper.equals("GZIP")) {
            throw new IllegalArgumentException("compression must be ZIP or GZIP");
        }
        return upper;
    }

    /**
     * Accepts only integral boxed types or all-digit text, so a Double, "-5" or "1e9" is rejected;
     * "0" matches the pattern but fails the positivity check, and "9223372036854775808" overflows
     * parseLong and hits the out-of-range message.
     */
    private static Long positiveLong(Object value) {
        long result;
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            result = ((Number) value).longValue();
        } else if (value instanceof CharSequence text && text.toString().matches("[0-9]+")) {
            try {
                result = Long.parseLong(text.toString());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("maxExpandedBytes ausserhalb Long");
            }
        } else {
            throw new IllegalArgumentException("maxExpandedBytes must be a positive integer");
        }
        if (result <= 0L) {
            throw new IllegalArgumentException("maxExpandedBytes must be positive");
        }
        return result;
    }

    /**
     * Parses into a long first so an out-of-int value is caught by the range check instead of
     * wrapping on the cast: "2147483648" parses fine but exceeds Integer.MAX_VALUE and is
     * rejected.
     */
    private static Integer positiveInt(Object value) {
        long result;
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            result = ((Number) value).longValue();
        } else if (value instanceof CharSequence text && text.toString().matches("[0-9]+")) {
            try {
                result = Long.parseLong(text.toString());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("maxEntries ausserhalb Long");
            }
        } else {
            throw new IllegalArgumentException("maxEntries must be a positive integer");
        }
        if (result <= 0L || result > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("maxEntries must be between 1 and 2147483647");
        }
        return (int) result;
    }

    /**
     * Resolves a message key in the context's locale, so user-facing texts follow the caller's
     * language.
     */
    private static String msg(OperationContext context, String key, Object... args) {
        return Messages.format(context.locale(), key, args);
    }

    /**
     * Checks only the values both modes need; outputDirectory and outputFile may be null here, and
     * the builder enforces which one is present.
     */
    public record ExtractRequest(Path archive, String compression, Path outputDirectory,
            Path outputFile, long maxExpandedBytes, int maxEntries) {
        public ExtractRequest {
            Objects.requireNonNull(archive, "archive");
            Objects.requireNonNull(compression, "compression");
            if (maxExpandedBytes <= 0L || maxEntries <= 0) {
                throw new IllegalArgumentException("limits must be positive");
            }
        }
    }

    /**
     * Mutable collector filled by the field setters; build() turns it into an immutable request.
     */
    public static final class ExtractBuilder implements ConfigBuilder<ExtractRequest> {
        private Path archive;
        private String compression;
        private Path outputDirectory;
        private Path outputFile;
        private long maxExpandedBytes = DEFAULT_MAX_EXPANDED_BYTES;
        private int maxEntries = DEFAULT_MAX_ENTRIES;

        public void setArchive(Path value) {
            this.archive = value;
        }

        public void setCompression(String value) {
            this.compression = value;
        }

        public void setOutputDirectory(Path value) {
            this.outputDirectory = value;
        }

        public void setOutputFile(Path value) {
            this.outputFile = value;
        }

        /**
         * The Long is unboxed on assignment, so a null value throws NullPointerException here.
         */
        public void setMaxExpandedBytes(Long value) {
            this.maxExpandedBytes = value;
        }

        public void setMaxEntries(Integer value) {
            this.maxEntries = value;
        }

        @Override
        public ExtractRequest build() {
            if (archive == null) {
                throw new IllegalArgumentException("archive is missing");
            }
            if (compression == null) {
                throw new IllegalArgumentException("compression is missing");
            }
            // Exact, case-sensitive comparison: any value other than "ZIP" takes the GZIP rule,
            // which relies on the converter having uppercased it. ZIP needs outputDirectory
            // without outputFile, GZIP the reverse; giving both fails in either mode.
            if (compression.equals("ZIP")) {
                if (outputDirectory == null || outputFile != null) {
                    throw new IllegalArgumentException(
                            "ZIP verlangt outputDirectory und kein outputFile");
                }
            } else if (outputFile == null || outputDirectory != null) {
                throw new IllegalArgumentException(
                        "GZIP verlangt outputFile und kein outputDirectory");
            }
            return new ExtractRequest(archive, compression, outputDirectory, outputFile,
                    maxExpandedBytes, maxEntries);
        }
    }

    static final class ExtractHandler implements OperationHandler<ExtractRequest, ExtractResult> {
        @Override
        public ExtractResult execute(ExtractRequest request, OperationContext context)
                throws Exception {
            // Polled before any disk access so a cancelled run does no work at all.
            context.cancellation().throwIfCancellationRequested();
            Path archive = request.archive().toAbsolutePath().normalize();
            // Files.isRegularFile follows symbolic links by default; a missing path or a directory
            // both end in ARCHIVE_NOT_FOUND.
            if (!Files.isRegularFile(archive)) {
                throw new ExtractTaskException("ARCHIVE_NOT_FOUND",
                        msg(context, "task.extract.archiveNotFound"), null);
            }
            long started = System.nanoTime();
            ExtractResult result = request.compression().equals("ZIP")
                    ? unzip(archive, request, context)
                    : gunzip(archive, request, context);
            // Elapsed nanoseconds truncated to whole milliseconds, e.g. 2,500,000 ns gives 2.
            long duration = (System.nanoTime() - started) / 1_000_000L;
            // Logs only the archive's file name, not its full path, alongside compression, byte
            // count and duration.
            context.log().log(LogLevel.INFO, "gretl.extract.finished",
                    msg(context, "task.extract.finished"),
                    Map.of("archive.file", archive.getFileName().toString(), "compression",
                            request.compression(), "bytes", Long.toString(result.bytes()),
                            "duration_ms", Long.toString(duration)), null);
            return result;
        }

        private static ExtractResult unzip(Path archive, ExtractRequest request,
                OperationContext context) {
            // Absolute and normalized so the startsWith check below compares entry targets against
            // the same form of the root.
            Path root = request.outputDirectory().toAbsolutePath().normalize();
            try {
                Files.createDirectories(root);
            } catch (IOException exception) {
                throw new ExtractTaskException("OUTPUT_NOT_WRITABLE",
                        msg(context, "task.extract.outputNotWritable"), exception);
            }
            List<Path> files = new ArrayList<>();
            // Lowercased relative names of accepted entries; used to detect duplicates and
            // case-only collisions.
            Set<String> seen = new HashSet<>();
            // Running total of bytes written across all entries, checked against maxExpandedBytes
            // through copyEntry's remaining budget.
            long total = 0L;
            int count = 0;
            // Commons Compress ZipFile reads entries from the archive's central directory; an
            // IOException while opening or reading it becomes ARCHIVE_INVALID below.
            try (ZipFile zip = ZipFile.builder().setPath(archive).get()) {
                Enumeration<ZipArchiveEntry> entries = zip.getEntries();
                while (entries.hasMoreElements()) {
                    context.cancellation().throwIfCancellationRequested();
                    ZipArchiveEntry entry = entries.nextElement();
                    // Counted before the check and for every entry, including directories and
                    // skipped ones: with maxEntries 3 the fourth entry fails.
                    count++;
                    if (count > request.maxEntries()) {
                        throw new ExtractTaskException("ARCHIVE_ENTRY_LIMIT",
                                msg(context, "task.extract.entryLimit"), null);
                    }
                    String name = entry.getName();
                    if (name == null || name.isBlank()) {
                        throw new ExtractTaskException("ARCHIVE_INVALID_ENTRY",
                                msg(context, "task.extract.emptyEntry"), null);
                    }
                    // Backslashes are refused outright so a name such as "a\..\b" cannot act as
                    // path separators on Windows and slip past the checks below.
                    if (name.indexOf('\\') >= 0) {
                        throw new ExtractTaskException("ARCHIVE_TRAVERSAL",
                                msg(context, "task.extract.invalidSeparator"), null);
                    }
                    Path relative;
                    try {
                        // Path.of throws InvalidPathException, a RuntimeException, for names the
                        // file system cannot represent, such as one holding a NUL character.
                        relative = Path.of(name);
                    } catch (RuntimeException exception) {
                        throw new ExtractTaskException("ARCHIVE_INVALID_ENTRY",
                                msg(context, "task.extract.invalidPath"), exception);
                    }
                    // The leading-slash test is needed because on Windows "/x" has no drive and so
                    // is not absolute by isAbsolute().
                    if (relative.isAbsolute() || name.startsWith("/")) {
                        throw new ExtractTaskException("ARCHIVE_TRAVERSAL",
                                msg(context, "task.extract.absoluteEntry"), null);
                    }
                    // normalize collapses ".." so an escape is visible: under /out, "a/../../x"
                    // resolves to /x and fails startsWith; startsWith compares whole path
                    // elements, so /out2 does not count as inside /out.
                    Path target = root.resolve(relative).normalize();
                    if (!target.startsWith(root)) {
                        throw new ExtractTaskException("ARCHIVE_TRAVERSAL",
                                msg(context, "task.extract.traversal"), null);
                    }
                    // Symlink entries are refused instead of being written as regular files or
                    // links.
                    if (entry.isUnixSymlink()) {
                        throw new ExtractTaskException("ARCHIVE_SYMLINK",
                                msg(context, "task.extract.symlink"), null);
                    }
                    // Relative path with forward slashes; it is empty when the entry resolves to
                    // the root itself, e.g. "./" or "a/..", and such entries are skipped without
                    // taking a slot in seen.
                    String normalized = root.relativize(target).toString().replace('\\', '/');
                    if (normalized.isEmpty()) {
                        continue;
                    }
                    // Checked before the directory branch, so "Data.csv" and "data.csv", a
                    // repeated entry, or "dir" together with "dir/" all fail with
                    // ARCHIVE_COLLISION.
                    if (!seen.add(normalized.toLowerCase(Locale.ROOT))) {
                        throw new ExtractTaskException("ARCHIVE_COLLISION",
                                msg(context, "task.extract.collision"), null);
                    }
                    // createDirectories accepts an existing directory; directory entries are not
                    // added to files.
                    if (entry.isDirectory()) {
                        try {
                            Files.createDirectories(target);
                        } catch (IOException exception) {
                            throw new ExtractTaskException("OUTPUT_NOT_WRITABLE",
                                    msg(context, "task.extract.outputNotWritable"), exception);
                        }
                        continue;
                    }
                    // Existing files are never overwritten, whether from an earlier entry path or
                    // already present before the run.
                    if (Files.exists(target)) {
                        throw new ExtractTaskException("OUTPUT_EXISTS",
                                msg(context, "task.extract.outputExists"), null);
                    }
                    try {
                        // Creates missing parents for files whose directory entries are absent
                        // from the archive or come after them.
                        Files.createDirectories(target.getParent());
                    } catch (IOException exception) {
                        throw new ExtractTaskException("OUTPUT_NOT_WRITABLE",
                                msg(context, "task.extract.parentNotWritable"), exception);
                    }
                    // The budget left is the limit minus what earlier entries wrote: with a limit
                    // of 100 and 70 already written, an entry that expands to 31 bytes fails.
                    long written = copyEntry(zip, entry, target,
                            request.maxExpandedBytes() - total, context);
                    total += written;
                    files.add(target);
                }
            } catch (ExtractTaskException exception) {
                throw exception;
            } catch (IOException exception) {
                throw new ExtractTaskException("ARCHIVE_INVALID",
                        msg(context, "task.extract.archiveInvalid"), exception);
            }
            // Sorted by relative path with forward slashes using case-sensitive String order, so
            // the result does not depend on archive order or the platform separator.
            files.sort(Comparator.comparing(candidate -> root.relativize(candidate).toString()
                    .replace('\\', '/')));
            return new ExtractResult(null, files, root, total);
        }

        /**
         * Streams one entry into a new file and returns the decompressed byte count, failing once
         * it exceeds remaining.
         */
        private static long copyEntry(ZipFile zip, ZipArchiveEntry entry, Path target,
                long remaining, OperationContext context) {
            long written = 0L;
            try (InputStream input = zip.getInputStream(entry);
                 OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW,
                         StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[8192];
                while (true) {
                    context.cancellation().throwIfCancellationRequested();
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    written += read;
                    // Counts bytes actually decompressed, not the size stated in the entry header,
                    // and checks before writing, so at most remaining bytes reach the file.
                    if (written > remaining) {
                        throw new ExtractTaskException("ARCHIVE_SIZE_LIMIT",
                                msg(context, "task.extract.sizeLimit"), null);
                    }
                    output.write(buffer, 0, read);
                    // Reports on the first chunk and whenever a chunk crosses a MiB boundary: with
                    // 8192-byte reads, written 1,048,576 gives remainder 0 < 8192 and reports,
                    // while 1,056,768 gives 8192, which is not less, so it stays silent.
                    if (written == read || written % (1024 * 1024) < read) {
                        context.progress(new Progress("extract", written, OptionalLong.empty(),
                                "bytes"));
                    }
                }
            } catch (ExtractTaskException exception) {
                throw exception;
            } catch (IOException exception) {
                throw new ExtractTaskException("OUTPUT_WRITE_FAILED",
                        msg(context, "task.extract.writeFailed"), exception);
            }
            return written;
        }

        /**
         * Decompresses the whole archive into outputFile, applying maxExpandedBytes to the
         * decompressed total.
         */
        private static ExtractResult gunzip(Path archive, ExtractRequest request,
                OperationContext context) {
            Path target = request.outputFile().toAbsolutePath().normalize();
            // Checked before creating parent directories so an existing target fails without
            // touching the file system.
            if (Files.exists(target)) {
                throw new ExtractTaskException("OUTPUT_EXISTS",
                        msg(context, "task.extract.outputExists"), null);
            }
            try {
                Files.createDirectories(target.getParent());
            } catch (IOException exception) {
                throw new ExtractTaskException("OUTPUT_NOT_WRITABLE",
                        msg(context, "task.extract.parentNotWritable"), exception);
            }
            long total = 0L;
            // Resources close in reverse order: output, then the GZIP stream, then the raw file
            // stream.
            try (InputStream raw = Files.newInputStream(archive);
                 GzipCompressorInputStream gzip = new GzipCompressorInputStream(raw);
                 OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW,
                         StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[8192];
                while (true) {
                    context.cancellation().throwIfCancellationRequested();
                    int read = gzip.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    total += read;
                    // Checked before writing, so the output file never holds more than
                    // maxExpandedBytes bytes.
                    if (total > request.maxExpandedBytes()) {
                        throw new ExtractTaskException("ARCHIVE_SIZE_LIMIT",
                                msg(context, "task.extract.sizeLimit"), null);
                    }
                    output.write(buffer, 0, read);
                    // Same MiB-boundary progress rule as copyEntry, applied to the running total.
                    if (total == read || total % (1024 * 1024) < read) {
                        context.progress(new Progress("extract", total, OptionalLong.empty(),
                                "bytes"));
                    }
                }
            } catch (ExtractTaskException exception) {
                throw exception;
            } catch (IOException exception) {
                // Header errors, corrupt data and write failures all end up here as
                // ARCHIVE_INVALID with the gzipInvalid message.
                throw new ExtractTaskException("ARCHIVE_INVALID",
                        msg(context, "task.extract.gzipInvalid"), exception);
            }
            return new ExtractResult(target, List.of(target), null, total);
        }
    }
}
