package unnamed;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Interface for routing string outputs to different destinations 
 * 
 */
public interface WriterOutput
	extends Consumer<String>
{
	/**
	 * Path of the final output. It may differ from the file actually written, as with the zip and
	 * PDF outputs.
	 */
	public String getPath();
	
	/**
	 * 
	 * @return True if marking is supported, false otherwise.
	 */
	public boolean isMarkable();

	
	/**
	 * Mark  the current position in the writer so it may be reset later.
	 * For buffered implementations, this typically means flushing the results
	 * so far and setting a position attribute for use by reset().
	 *
	 * @throws IOException
	 */
	public void mark()
		throws IOException;
	
	/**
	 * Reset the writer to it's last mark.
	 * If the first mark has not yet been declared and data has so far been processed,
	 * the writer should be reset to its initial state.
	 * 
	 * @throws IOException
	 */
	public void reset()
		throws IOException;

	/**
	 *	 Close the output stream.
	 *   This method makes no guarantee that a valid result will be returned.
	 *   An implementation may utilize a mark() call to ensure valid output,
	 *   known as a transaction mechanism.
	 * @return True   The output was closed.
	 *         False  The output was not open.
	 * @throws IOException
	 */
	public boolean closeOutput()
        throws IOException;

	/**
	 * The output file method cannot be completed.
	 */
	final class OutputException
	    extends RuntimeException
	{
	    /**
	     * Unchecked, so accept can throw it even though Consumer.accept cannot declare
	     * IOException. Callers of accept should expect it wrapping I/O failures.
	     */
	    public OutputException() {
            super();
        }

	    public OutputException(String message) {
            super(message);
        }

	    public OutputException(String message, Throwable cause) {
            super(message, cause);
        }

	    public OutputException(Throwable cause) {
            super(cause);
        }

	    public OutputException(String message, Throwable cause, boolean suppress, boolean stack) {
            super(message, cause, suppress, stack);
        }
    }
}
