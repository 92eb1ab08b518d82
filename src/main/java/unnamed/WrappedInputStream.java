package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Adds nothing to FilterInputStream; every call goes straight to the wrapped stream.
 */
public class WrappedInputStream extends FilterInputStream {
    /**
     * Creates a <code>FilterInputStream</code>
     * by assigning the  argument <code>in</code>
     * to the field <code>this.in</code> so as
     * to remember it for later use.
     *
     */
    public WrappedInputStream(InputStream in) {
        super(in);
    }

}
