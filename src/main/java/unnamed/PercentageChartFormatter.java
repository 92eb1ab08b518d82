/*
 * Turns a percentage string into an HTML div whose width is that percentage of the cell.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

/**
 * Shows a percentage as a bar of that share of the cell's width.
 */
public class PercentageChartFormatter implements Function<String, String> {

    @Override
    public String apply(String percent) {
        // Clamps to 0 through 100, so "150" gives 100 and "-5" gives 0; null or non-numeric text
        // throws.
        double share = Math.max(0, Math.min(100, Double.parseDouble(percent)));
        // Locale.ROOT keeps a dot decimal in the CSS and "%%" writes a literal percent sign, so
        // "12.34" gives width:12.3%.
        return String.format(Locale.ROOT, "<div style=\"background-color:#4a7ebb;height:10px;width:%.1f%%;\"></div>", share);
    }
}
