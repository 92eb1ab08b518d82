/*
 * Cuts first and escapes afterwards, so the maximum length counts raw characters and an escaped
 * entity is never split. A link uses the full, uncut URL as its target and the cut, escaped text
 * as its label.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows a URL on one line, cut to the URL options' maximum length with "...", as a link or as
 * text.
 */
public class SingleURLFormatter implements Function<String, String> {

    private final boolean link;
    private final ReportConfig.UrlOptions options;

    public SingleURLFormatter(boolean link, ReportConfig.UrlOptions options) {
        this.link = link;
        this.options = options;
    }

    @Override
    public String apply(String url) {
        String text = ReportUtilities.escape(ReportUtilities.cut(url, options.maxLength()));
        return link ? ReportUtilities.link(url, text) : text;
    }
}
