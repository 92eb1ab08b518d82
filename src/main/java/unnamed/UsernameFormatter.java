/*
 * Formats a user name for a report by escaping it; the constructor takes the report constants but
 * does not keep them.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows the user name as text.
 */
public class UsernameFormatter implements Function<String, String> {

    /**
     * @param constants the product's report constants; the name is shown as it is
     */
    public UsernameFormatter(ReportConstants constants) {
    }

    @Override
    public String apply(String user) {
        return ReportUtilities.escape(user);
    }
}
