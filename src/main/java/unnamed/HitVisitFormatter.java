/*
 * Returns an empty string for "true" in any letter case, and "(Hit)" for anything else, null
 * included.
 */
package unnamed;

import java.util.function.Function;

public class HitVisitFormatter implements Function<String, String> {

    public static final String formatterName = "ReportHitVisitFormatter";

    @Override
    public String apply(String s) {
        return Boolean.valueOf(s) ? "" : "(Hit)";
    }

}
