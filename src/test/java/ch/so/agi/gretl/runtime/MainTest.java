/*
 * Runs Main end to end through Cli with the argument lines a user types. One test checks that Gzip
 * output decompresses back to the input and that overwrite=false leaves an existing archive byte
 * for byte unchanged. The other checks exit code 2 for no arguments, unknown names and a missing
 * required input.
 */
package ch.so.agi.gretl.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path dir;

    @Test
    void gzipCompressesAndKeepsAnExistingTargetWithoutOverwrite() throws Exception {
        Path data = Files.writeString(dir.resolve("in.xml"), "<a>hello</a>");
        Path gz = dir.resolve("out/in.xml.gz");
        Cli run = Cli.run("Gzip", "dataFile=" + data, "gzipFile=" + gz);
        assertEquals(0, run.code(), run.err());
        assertTrue(run.out().contains("file=" + gz + "\n"), run.out());
        try (InputStream input = new GZIPInputStream(Files.newInputStream(gz))) {
            assertArrayEquals(Files.readAllBytes(data), input.readAllBytes());
        }
        // The archive is captured and the source changed before the second run, so an unchanged
        // archive proves the refused run wrote nothing.
        byte[] before = Files.readAllBytes(gz);
        Files.writeString(data, "changed");
        run = Cli.run("Gzip", "dataFile=" + data, "gzipFile=" + gz, "overwrite=false");
        assertTrue(run.failedWith("task.gzip.targetExists"), run.err());
        assertArrayEquals(before, Files.readAllBytes(gz));
    }

    @Test
    void listsOperationsAndRefusesUnknownNames() {
        Cli run = Cli.run();
        // Exit code 2 marks usage errors, unlike the 1 that failedWith expects for task failures.
        assertEquals(2, run.code());
        assertTrue(run.err().contains("XslTransformer"), run.err());
        assertEquals(2, Cli.run("Gzip", "dataFile=a", "level=9").code());
        assertEquals(2, Cli.run("Zip").code());
        run = Cli.run("Gzip", "gzipFile=out.gz");
        assertEquals(2, run.code());
        assertTrue(run.err().contains("missing input for Gzip: dataFile"), run.err());
    }
}
