/*
 * Maps a classification index string to its display name in the given locale. ReportUtilities
 * looks up the classification, and a ReportLabel built from its property keyword and name in the
 * "propPulldowns" group is then localized. An unknown index comes back unchanged.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;
import wc.reporter.configurables.classification;
import wc.reporter.reports.components.ReportLabel;

/**
 * Shows a classification index as the classification's name in the locale's language; an unknown
 * index as it is.
 */
public class LocalizedClassificationFormatter implements Function<String, String> {

    private final Locale locale;

    public LocalizedClassificationFormatter(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(String index) {
        classification found = ReportUtilities.classification(index);
        return found == null ? index
                : ReportUtilities.getLocaleLabel(new ReportLabel(found.getPropertyKeyword(), found.nameGet(), "propPulldowns"), locale);
    }
}
