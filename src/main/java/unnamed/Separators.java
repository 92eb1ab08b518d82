/*
 * Holds the one separator that writers and readers of change-log lines share; the private
 * constructor blocks instances.
 */
package unnamed;

/**
 * Separators of the list archive's text files.
 */
public final class Separators {

    /**
     * Separates the fields of a change-log line: "&lt;filter&gt;\t&lt;category id&gt;[\t&lt;tag id&gt;]".
     */
    public static final String FIELD_SEPARATOR = "\t";

    private Separators() {
    }
}
