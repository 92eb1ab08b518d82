/*
 * Checked exception for an unparsable log line that carries the line as source. The cause-only
 * constructor, used for I/O failures, leaves source null.
 */
package unnamed;

/**
 * A log line that could not be parsed into a record; source is the line, when there is one.
 */
public class LogParseException extends Exception {

    private final String source;

    public LogParseException(String message, String source) {
        super(message);
        this.source = source;
    }

    public LogParseException(Throwable cause) {
        super(cause);
        this.source = null;
    }

    public String getSource() {
        return source;
    }
}
