/*
 * Runs the XslTransformer task through Cli on stylesheets written into a temporary directory. The
 * first run uses a valid stylesheet that includes a second one, and the second run uses a file
 * that is not XML.
 */
package ch.so.agi.gretl.tasks.io.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.Cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XslTransformerOperationTest {
    @TempDir
    Path dir;

    @Test
    void transformsWithAnIncludeAndRefusesAStylesheetThatIsNotXml() throws Exception {
        Files.writeString(dir.resolve("item.xsl"), """
                <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
                  <xsl:template match="item"><xsl:value-of select="@name"/>;</xsl:template>
                </xsl:stylesheet>
                """);
        // The relative href is resolved against the location of names.xsl, so item.xsl must sit in
        // the same directory.
        Path xsl = Files.writeString(dir.resolve("names.xsl"), """
                <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
                  <xsl:include href="item.xsl"/>
                  <xsl:output method="text"/>
                  <xsl:template match="/"><xsl:apply-templates select="list/item"/></xsl:template>
                </xsl:stylesheet>
                """);
        Path xml = Files.writeString(dir.resolve("in.xml"),
                "<list><item name=\"a\"/><item name=\"b\"/></list>");
        Path output = dir.resolve("out/names.txt");
        // The task creates the missing out directory; the text output "a;b;" gives bytes=4.
        Cli run = Cli.run("XslTransformer", "xslFile=" + xsl, "xmlFile=" + xml,
                "outputFile=" + output);
        assertEquals(0, run.code(), run.err());
        assertEquals("a;b;", Files.readString(output));
        assertTrue(run.out().contains("bytes=4"), run.out());

        Path broken = Files.writeString(dir.resolve("broken.xsl"), "not a stylesheet");
        Path other = dir.resolve("out/other.txt");
        run = Cli.run("XslTransformer", "xslFile=" + broken, "xmlFile=" + xml,
                "outputFile=" + other);
        assertTrue(run.failedWith("task.xslt.stylesheet"), run.err());
        // Only names.txt may remain in out, so the failed run creates no other.txt.
        try (Stream<Path> files = Files.list(other.getParent())) {
            assertEquals(1, files.count());
        }
    }
}
