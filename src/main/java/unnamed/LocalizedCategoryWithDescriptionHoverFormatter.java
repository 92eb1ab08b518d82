/*
 * Wraps the parent's localized category name in an HTML span whose title attribute holds the
 * localized description, shown as a hover tooltip.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

import wc.reporter.reports.components.ReportLabel;

public class LocalizedCategoryWithDescriptionHoverFormatter extends LocalizedCategoryFormatter {
    public static final String formatterName = "ReportLocalizedCategoryWithDescriptionHoverFormatter";
    private static final String descriptionBundleName = "propCategoryDescriptions";
    private final Locale locale;
    private final Function<String,String> descriptionLookup;

    public LocalizedCategoryWithDescriptionHoverFormatter(Locale locale, Function<String,String> descLookup) {
        // The description lookup also becomes the parent's name lookup, so both labels come from
        // one function but name different bundles.
        super(locale, descLookup);
        this.locale = locale;
        descriptionLookup = descLookup;
    }

    @Override
    public String apply(String s) {
        // The first %s takes the description label and the second takes the parent's localized
        // name for the same value.
        return String.format("<span style=\"cursor:help;\" title=\"%s\">%s</span>",
                ReportUtilities.getLocaleLabel(new ReportLabel(s,descriptionLookup.apply(s.toLowerCase()), descriptionBundleName), locale),
                super.apply(s));

    }
}
