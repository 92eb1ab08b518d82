/*
 * A LogParseException with no cause, raised when no more lines can be read.
 */
package unnamed;

/**
 * No line could be read: the end of the input.
 */
public class ReadLineException extends LogParseException {

    public ReadLineException(String message) {
        // The cause is always null.
        super(message, null);
    }
}
