/*
 * Carries an extraction outcome: the GZIP file or ZIP directory, the written files and byte count;
 * null lists, null elements and negative counts are rejected.
 */
package ch.so.agi.gretl.tasks.io.archive;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/** Result of safe archive/file extraction. */
public record ExtractResult(Path file, List<Path> files, Path directory, long bytes) {
    public ExtractResult {
        Objects.requireNonNull(files, "files");
        files = List.copyOf(files);
        if (bytes < 0L) {
            throw new IllegalArgumentException("bytes must not be negative");
        }
    }
}
