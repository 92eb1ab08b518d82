/*
 * Returns the UTF-8 charset as a name string, for APIs that take charset names.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * The character set of the server's own data files.
 */
public final class FileEncoding {

    private FileEncoding() {
    }

    public static String getCharsetName() {
        return StandardCharsets.UTF_8.name();
    }
}
