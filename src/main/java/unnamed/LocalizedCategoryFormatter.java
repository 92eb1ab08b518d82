/*
 * Builds a ReportLabel from the raw value, a looked-up name and the category names bundle, and
 * returns its text for the locale through ReportUtilities.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

import wc.reporter.reports.components.ReportLabel;

public class LocalizedCategoryFormatter implements Function<String,String> {
    public static final String formatterName = "ReportLocalizedCategoryFormatter";
    private final Locale locale;
    private final Function<String,String> nameLookup;
    private static final String bundleName = "propCategoryNamesReports";

    public LocalizedCategoryFormatter(Locale locale) {
        this.locale = locale;
        // Identity lookup, so the label gets the lowercased value itself.
        this.nameLookup = s -> s;
    }

    public LocalizedCategoryFormatter(Locale locale, Function<String,String> nameLookup) {
        this.locale = locale;
        this.nameLookup = nameLookup;
    }

    @Override
    public String apply(String s) {
        // The lookup receives the lowercased value while the label keeps the original, for example
        // "News" passes "news" to the lookup.
        return ReportUtilities.getLocaleLabel(new ReportLabel(s, nameLookup.apply(s.toLowerCase()),bundleName), locale);
    }
}
