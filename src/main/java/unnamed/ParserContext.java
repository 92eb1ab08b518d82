/*
 * Immutable pair of a log file and the charset used to decode it, both stored as given with no
 * null checks.
 */
package unnamed;

import java.io.File;
import java.nio.charset.Charset;

/**
 * The log file a parser reads, and its character set.
 */
public class ParserContext {

    private final File file;
    private final Charset charset;

    public ParserContext(File file, Charset charset) {
        this.file = file;
        this.charset = charset;
    }

    public File getFile() {
        return file;
    }

    public Charset getCharset() {
        return charset;
    }
}
