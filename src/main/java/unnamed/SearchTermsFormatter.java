/*
 * Decodes with URLDecoder as UTF-8 and then escapes the result. Input that URLDecoder rejects with
 * IllegalArgumentException, such as "%zz", is escaped as given instead of failing.
 */
package unnamed;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Shows URL-encoded search terms as text: "cheap+flights%21" is "cheap flights!".
 */
public class SearchTermsFormatter implements Function<String, String> {

    @Override
    public String apply(String terms) {
        try {
            return ReportUtilities.escape(URLDecoder.decode(terms, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return ReportUtilities.escape(terms);
        }
    }
}
