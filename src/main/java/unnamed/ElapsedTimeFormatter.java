/*
 * Formats a duration in seconds as hours:minutes:seconds for display, rounding to whole seconds
 * first; hours do not wrap, so 90000 gives 25:00:00.
 */
package unnamed;

import java.util.function.Function;

/**
 * Shows a number of seconds as hours, minutes and seconds: "3725" is "1:02:05".
 */
public class ElapsedTimeFormatter implements Function<String, String> {

    @Override
    public String apply(String seconds) {
        // Rounding first makes 59.6 show as 0:01:00; text that is not a number throws
        // NumberFormatException.
        long total = Math.round(Double.parseDouble(seconds));
        return String.format("%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
    }
}
