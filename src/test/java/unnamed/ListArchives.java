/*
 * Writes a zip archive at data/data.war under a product directory, with one entry per name and
 * text pair, the text encoded as UTF-8. The data folder is created first, an existing archive is
 * overwritten, and the archive's path is returned.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes list archives for the tests: data.war under &lt;productDir&gt;/data, from pairs of
 * entry name and text.
 */
public final class ListArchives {
    private ListArchives() {
    }

    public static Path write(Path productDir, String... namesAndTexts) throws IOException {
        Path war = productDir.resolve("data").resolve("data.war");
        Files.createDirectories(war.getParent());
        try (OutputStream file = Files.newOutputStream(war); ZipOutputStream zip = new ZipOutputStream(file)) {
            // Arguments must come in pairs. Entries are written in argument order.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return war;
    }
}
