/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package unnamed;

/**
 * A record could not be parsed.
 */
public class RecordParseException extends Exception {

    public RecordParseException(String message) {
        super(message);
    }
}
