/*
 * Reads the single flag byte of a list header and keeps it as an immutable boolean.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A list's header.bin. Its first character is the flag: '1' for a full list, which replaces the
 * archive it is installed over; anything else for an update, which is merged into it.
 */
public final class HeaderReader {
    private final boolean flag;

    private HeaderReader(boolean flag) {
        this.flag = flag;
    }

    public static HeaderReader read(InputStream in) throws IOException {
        // The stream is closed here, so callers must not reuse it.
        try (in) {
            int first = in.read();
            // Only the first byte is read; an empty stream gives -1 and so counts as an update.
            return new HeaderReader(first == '1');
        }
    }

    public boolean hasFlag() {
        return flag;
    }
}
