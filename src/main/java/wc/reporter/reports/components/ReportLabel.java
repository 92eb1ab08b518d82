/*
 * Holds a key, a fallback text and a bundle name, all fixed at construction. No bundle lookup
 * happens here: labelGet always returns the fallback text as given, whatever the bundle holds.
 */
package wc.reporter.reports.components;

/**
 * A text of a report: its key in a resource bundle, and the text shown when the bundle has no
 * entry for the key (or there is no bundle).
 */
public class ReportLabel {

    private final String key;
    private final String defaultText;
    private final String bundleName;

    public ReportLabel(String key, String defaultText, String bundleName) {
        this.key = key;
        this.defaultText = defaultText;
        this.bundleName = bundleName;
    }

    public String keyGet() {
        return key;
    }

    /**
     * @return the text shown when the bundle does not name the key
     */
    public String labelGet() {
        return defaultText;
    }

    public String bundleNameGet() {
        return bundleName;
    }
}
