/*
 * Formats a report column of blocked flags.
 */
package unnamed;

import java.util.function.Function;

/**
 * Marks blocked requests: "true" (in any case) shows "Blocked", anything else nothing.
 */
public class BlockedFormatter implements Function<String, String> {

    @Override
    public String apply(String blocked) {
        // parseBoolean gives false for null, so a missing flag shows as an empty string.
        return Boolean.parseBoolean(blocked) ? "Blocked" : "";
    }
}
