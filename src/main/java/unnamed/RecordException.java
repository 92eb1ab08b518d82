package unnamed;

/**
 * General exception class for record errors
 */
public class RecordException extends Exception {
    public RecordException(String message) {
        super(message);
    }
    /**
     * Keeps the underlying cause so its stack trace is preserved.
     */
    public RecordException(String message, Throwable ex) {
        super(message, ex);
    }
}
