/*
 * Formats a classification column by resolving each index through ReportUtilities.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows a classification index ("1") as the classification's name ("Acceptable"); an unknown
 * index as it is.
 */
public class ClassificationFormatter implements Function<String, String> {

    @Override
    public String apply(String index) {
        // Looks the index up twice, once to test for null and once for the name.
        return ReportUtilities.classification(index) == null ? index : ReportUtilities.classification(index).nameGet();
    }
}
