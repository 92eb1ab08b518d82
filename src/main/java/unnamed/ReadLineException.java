package unnamed;

/**
 * No line could be read: the end of the input, or a read error.
 */
public class ReadLineException extends LogParseException {

    public ReadLineException(String message) {
        super(message, null);
    }
}
