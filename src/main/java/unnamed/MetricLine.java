/*
 * An immutable pair of list key and line text, passed on as one unit so that whoever reads the
 * line still knows which day's list it came from.
 */
package unnamed;

/**
 * One line read from the list archive, with the key of the list it comes from (its date,
 * yyyyMMdd).
 */
public final class MetricLine {
    private final String key;
    private final String value;

    public MetricLine(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the line's text
     */
    public String getValue() {
        return value;
    }
}
