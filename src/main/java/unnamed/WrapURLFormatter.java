/*
 * Formats a URL for a report as escaped chunks of a fixed length joined by <br/>, optionally
 * wrapped in a link.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows a URL broken into lines of the URL options' wrap length, as a link or as text.
 */
public class WrapURLFormatter implements Function<String, String> {

    private final boolean link;
    private final ReportConfig.UrlOptions options;

    public WrapURLFormatter(boolean link, ReportConfig.UrlOptions options) {
        this.link = link;
        this.options = options;
    }

    @Override
    public String apply(String url) {
        StringBuilder lines = new StringBuilder();
        // A 25-character URL with wrap length 10 gives chunks 0–10, 10–20 and 20–25. Each chunk is
        // escaped after splitting, so an entity is never cut, and an empty URL gives empty text.
        for (int i = 0; i < url.length(); i += options.wrapLength()) {
            lines.append(i == 0 ? "" : "<br/>").append(ReportUtilities.escape(url.substring(i, Math.min(url.length(), i + options.wrapLength()))));
        }
        // The link is built from the whole URL, with the broken text as its content.
        return link ? ReportUtilities.link(url, lines.toString()) : lines.toString();
    }
}
