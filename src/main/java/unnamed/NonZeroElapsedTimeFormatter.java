/*
 * Formats a seconds value as elapsed time through an ElapsedTimeFormatter, but gives an empty
 * string for null, empty or zero input.
 */
package unnamed;

import java.util.function.Function;

/**
 * As {@link ElapsedTimeFormatter}, but shows nothing for no time.
 */
public class NonZeroElapsedTimeFormatter implements Function<String, String> {

    private final ElapsedTimeFormatter elapsed = new ElapsedTimeFormatter();

    @Override
    public String apply(String seconds) {
        // Zero is tested after parsing, so "0", "0.0" and "-0" all give ""; text that is no number
        // makes parseDouble throw NumberFormatException.
        return seconds == null || seconds.isEmpty() || Double.parseDouble(seconds) == 0 ? "" : elapsed.apply(seconds);
    }
}
