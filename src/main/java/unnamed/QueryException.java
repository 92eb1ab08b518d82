/*
 * Checked exception for a query that could not be built or run.
 */
package unnamed;

/**
 * A metric query could not be built or run.
 */
public class QueryException extends Exception {

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
