/*
 * Opens the file, looks only at its first two bytes and closes it again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The character set of a text file from its byte order mark: UTF-8 or UTF-16; without one, UTF-8.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static Charset detectCharset(String path) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            // readNBytes returns fewer than two bytes for a short file, so the length checks keep
            // an empty or one-byte file on UTF-8.
            byte[] bom = in.readNBytes(2);
            // Bytes FE FF mark big-endian UTF-16 and FF FE little-endian UTF-16. Masking with 0xff
            // compares them as unsigned values. A UTF-8 mark is not tested for, but it leads to
            // UTF-8 anyway.
            if (bom.length == 2 && (bom[0] & 0xff) == 0xfe && (bom[1] & 0xff) == 0xff) return StandardCharsets.UTF_16BE;
            if (bom.length == 2 && (bom[0] & 0xff) == 0xff && (bom[1] & 0xff) == 0xfe) return StandardCharsets.UTF_16LE;
            return StandardCharsets.UTF_8;
        }
    }
}
