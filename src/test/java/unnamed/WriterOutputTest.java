/*
 * Tests the outputs that report text is written through. A file output's reset cuts the file back
 * to its last mark. A zip output stores the text as one entry and refuses to mark. A chunked
 * wrapper forwards text to another output in pieces. Across all of them, closeOutput returns
 * whether there was something open to close.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriterOutputTest {

    @TempDir
    Path dir;

    @Test
    void fileOutputResetTruncatesToTheMark() throws IOException {
        // The sub directory does not exist yet, and the output creates it.
        FileWriterOutput out = new FileWriterOutput(dir.resolve("sub/report.txt").toString());
        out.accept("kept ");
        out.mark();
        out.accept("dropped");
        out.reset();
        // Text is written as UTF-8, so non-ASCII characters after a reset read back intact.
        out.accept("ünïcode");
        assertTrue(out.closeOutput());
        assertEquals("kept ünïcode", Files.readString(dir.resolve("sub/report.txt"), StandardCharsets.UTF_8));
    }

    @Test
    void zipOutputHoldsTheEntryAndCannotMark() throws IOException {
        ZipFileWriterOutput out = new ZipFileWriterOutput(dir.resolve("x.xml").toString());
        // Before any text is written there is nothing open, so close returns false.
        assertFalse(out.closeOutput(), "nothing written, nothing to close");
        out.accept("<a/>");
        assertThrows(IOException.class, out::mark);
        assertTrue(out.closeOutput());
        // The archive path swaps the .xml extension for .zip, while the entry keeps the original
        // file name.
        assertEquals(dir.resolve("x.zip").toString(), out.getPath());
        try (ZipFile zip = new ZipFile(out.getPath())) {
            assertEquals("<a/>", new String(zip.getInputStream(zip.getEntry("x.xml")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void outputsTakeABareFileName() throws IOException {
        // A name with no directory part lands in the working directory, so the finally block
        // deletes both files from there.
        FileWriterOutput file = new FileWriterOutput("bare-output.txt");
        ZipFileWriterOutput zip = new ZipFileWriterOutput("bare-output.xml");
        try {
            file.accept("text");
            zip.accept("<a/>");
            assertTrue(file.closeOutput());
            assertTrue(zip.closeOutput());
            // A second close finds nothing open and returns false.
            assertFalse(zip.closeOutput(), "already closed");
            assertEquals("text", Files.readString(Path.of("bare-output.txt")));
        } finally {
            Files.deleteIfExists(Path.of("bare-output.txt"));
            Files.deleteIfExists(Path.of("bare-output.zip"));
        }
    }

    @Test
    void chunkedOutputPassesTextOnAndDropsWhatResetDiscards() throws IOException {
        Path file = dir.resolve("chunked.txt");
        // With pieces of 4 characters, mark and reset still apply across pieces, so the xy written
        // after the mark is dropped.
        ChunkedWriterOutput out = new ChunkedWriterOutput(4, new FileWriterOutput(file.toString()));
        out.accept("ab");
        out.accept("cdefghij");
        out.accept("k");
        out.mark();
        out.accept("xy");
        out.reset();
        out.accept("lmn");
        assertTrue(out.closeOutput());
        assertEquals("abcdefghijklmn", Files.readString(file));
    }
}
