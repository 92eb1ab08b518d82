/*
 * Formats a count column for reports.
 */
package unnamed;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Function;

/**
 * Shows a count as a whole number grouped as the locale does: "1234567" is "1,234,567".
 */
public class CountFormatter implements Function<String, String> {

    private final Locale locale;

    public CountFormatter(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(String count) {
        // Rounds half up first: "1234.5" becomes 1235, shown as "1,235" in an English locale; a
        // non-numeric value throws NumberFormatException.
        return count == null || count.isEmpty() ? "" : NumberFormat.getIntegerInstance(locale).format(Math.round(Double.parseDouble(count)));
    }
}
