/*
 * A checked wrapper that pairs a message naming what was being read with its cause.
 */
package unnamed;

/**
 * A record source could not be read.
 */
public class RecordSourceException extends Exception {

    public RecordSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
