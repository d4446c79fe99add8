/*
 * Tests the Extract operation through Cli. ZIP entries are written under outputDirectory with
 * their subpaths kept, and a GZIP archive becomes a single outputFile. Extraction is refused for
 * an entry that climbs out of the directory, for content over maxExpandedBytes, and for ZIP given
 * an outputFile instead of an outputDirectory.
 */
package ch.so.agi.gretl.tasks.io.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.Cli;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractOperationTest {
    @TempDir
    Path dir;

    /**
     * The helper builds a single-entry archive named after the entry with "/" replaced, for
     * example "sub/a.txt" becomes "sub_a.txt.zip". Closing the stream writes the central
     * directory.
     */
    private Path zip(String name, String content) throws Exception {
        Path archive = dir.resolve(name.replace('/', '_') + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return archive;
    }

    @Test
    void extractsZipIntoDirectoryAndGzipIntoFile() throws Exception {
        Path out = dir.resolve("out");
        Cli run = Cli.run("Extract", "archive=" + zip("sub/a.txt", "one"), "compression=ZIP",
                "outputDirectory=" + out);
        assertEquals(0, run.code(), run.err());
        assertEquals("one", Files.readString(out.resolve("sub/a.txt")));
        assertTrue(run.out().contains("files=[" + out.resolve("sub/a.txt") + "]"), run.out());

        Path gz = dir.resolve("b.txt.gz");
        try (OutputStream output = new GZIPOutputStream(Files.newOutputStream(gz))) {
            output.write("two".getBytes(StandardCharsets.UTF_8));
        }
        run = Cli.run("Extract", "archive=" + gz, "compression=GZIP",
                "outputFile=" + dir.resolve("b.txt"));
        assertEquals(0, run.code(), run.err());
        assertEquals("two", Files.readString(dir.resolve("b.txt")));
    }

    @Test
    void refusesTraversalOversizeAndWrongTarget() throws Exception {
        Path out = dir.resolve("x/out");
        Cli run = Cli.run("Extract", "archive=" + zip("../evil", "bad"), "compression=ZIP",
                "outputDirectory=" + out);
        assertTrue(run.failedWith("task.extract.traversal"), run.err());
        // out is dir/x/out, so the entry "../evil" would land in dir/x/evil. The assertion shows
        // that nothing was written there.
        assertFalse(Files.exists(dir.resolve("x/evil")));

        // The entry holds 10 bytes against a limit of 5, so extraction must stop with the size
        // message.
        run = Cli.run("Extract", "archive=" + zip("big.txt", "0123456789"), "compression=ZIP",
                "outputDirectory=" + out, "maxExpandedBytes=5");
        assertTrue(run.failedWith("task.extract.sizeLimit"), run.err());

        run = Cli.run("Extract", "archive=" + zip("c.txt", "c"), "compression=ZIP",
                "outputFile=" + dir.resolve("c.txt"));
        // A ZIP archive with only outputFile fails with exit code 1, and the error names the
        // outputDirectory input that ZIP needs.
        assertEquals(1, run.code());
        assertTrue(run.err().contains("outputDirectory"), run.err());
    }
}
