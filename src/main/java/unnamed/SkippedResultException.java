/*
 * Signals a record whose result is SKIP, carrying its result code and the source line.
 */
package unnamed;

public class SkippedResultException extends LogParseException {
    public SkippedResultException(String resultCode, String source) {
        super(String.format("Skipped result code %s", resultCode), source);
    }
}
