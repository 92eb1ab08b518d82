/*
 * Formats a URL for a report by escaping it through ReportUtilities, with no link or wrapping.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows a URL as plain text.
 */
public class TextURLFormatter implements Function<String, String> {

    @Override
    public String apply(String url) {
        return ReportUtilities.escape(url);
    }
}
