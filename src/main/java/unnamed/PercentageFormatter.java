/*
 * Formats a percentage string with one decimal and a percent sign.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

/**
 * Shows a percentage with one decimal: "12.345" is "12.3%".
 */
public class PercentageFormatter implements Function<String, String> {

    @Override
    public String apply(String percent) {
        // Null or empty text gives ""; Locale.ROOT keeps the dot decimal, and text that is no
        // number throws NumberFormatException.
        return percent == null || percent.isEmpty() ? "" : String.format(Locale.ROOT, "%.1f%%", Double.parseDouble(percent));
    }
}
