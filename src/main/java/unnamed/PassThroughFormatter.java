/*
 * Turns a raw value into display text. It maps the value through the given lookup, cuts the result
 * to the configured URL length, then escapes it for the report.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows the name that the lookup gives for a value (the value itself when it gives none), cut to
 * the URL options' maximum length.
 */
public class PassThroughFormatter implements Function<String, String> {

    private final ReportConfig.UrlOptions options;
    private final Function<String, String> lookup;

    public PassThroughFormatter(ReportConfig.UrlOptions options, Function<String, String> lookup) {
        this.options = options;
        this.lookup = lookup;
    }

    @Override
    public String apply(String value) {
        String name = lookup.apply(value);
        // A null name falls back to the raw value; the cut comes before escaping, so the length
        // limit applies to the text before escaping.
        return ReportUtilities.escape(ReportUtilities.cut(name == null ? value : name, options.maxLength()));
    }
}
