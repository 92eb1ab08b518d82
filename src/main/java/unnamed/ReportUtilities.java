/*
 * Turns report data into display text. It resolves labels through resource bundles with a fallback
 * text, makes text and URLs fit for HTML, shortens long text, and maps index strings to default
 * classifications.
 */
package unnamed;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wc.reporter.configurables.classification;
import wc.reporter.reports.components.ReportLabel;

public final class ReportUtilities {

    private ReportUtilities() {
    }

    /**
     * The folder of the list plugin's bundles (category names and descriptions); other bundles are
     * at the class path's root.
     */
    private static final String LIST_BUNDLES = "wc.utils.list.STANDARD.props.";

    /**
     * @return the label's key looked up in its bundle for the locale, else the label's default text
     */
    public static String getLocaleLabel(ReportLabel label, Locale locale) {
        if (label.bundleNameGet() != null) {
            // The list plugin's folder is tried first, then the bare name. The first bundle found
            // decides, so if a key is missing from it the default text is used, even when the
            // other bundle holds the key.
            for (String name : new String[] {LIST_BUNDLES + label.bundleNameGet(), label.bundleNameGet()}) {
                try {
                    ResourceBundle bundle = ResourceBundle.getBundle(name, locale);
                    return bundle.containsKey(label.keyGet()) ? bundle.getString(label.keyGet()) : label.labelGet();
                } catch (MissingResourceException e) {
                    // no bundle in this folder
                }
            }
        }
        return label.labelGet();
    }

    /**
     * @return the text with the characters that are markup in HTML written as entities; null as ""
     */
    public static String escape(String text) {
        // "&" is replaced first, so the entities made by the later replacements are not escaped a
        // second time. Single quotes are left unchanged.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * @return a link to the URL (with "http://" before it when it names no scheme) showing the HTML
     */
    public static String link(String url, String html) {
        return "<a href=\"" + escape(url.contains("://") ? url : "http://" + url) + "\">" + html + "</a>";
    }

    /**
     * @return the text, cut to at most max characters, its end then replaced by "..."
     */
    public static String cut(String text, int max) {
        // With max 10, a 12-character text keeps 7 characters and adds "...". With max below 3,
        // only "..." remains.
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * @return the default classification of the index given as text, or null when there is none
     */
    public static classification classification(String index) {
        try {
            // Surrounding spaces are trimmed before parsing. Null or non-numeric text gives null.
            return index == null ? null : ClassificationSet.DEFAULT_SET.getByIndex(Integer.parseInt(index.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
