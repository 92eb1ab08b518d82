package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A list's header.bin. Its first byte is the flag: non-zero for a full list, which replaces the
 * archive it is installed over, zero for an update merged into it.
 */
public final class HeaderReader {
    private final boolean flag;

    private HeaderReader(boolean flag) {
        this.flag = flag;
    }

    public static HeaderReader read(InputStream in) throws IOException {
        try (in) {
            int first = in.read();
            return new HeaderReader(first > 0);
        }
    }

    public boolean hasFlag() {
        return flag;
    }
}
