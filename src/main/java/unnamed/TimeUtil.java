/*
 * Holds the length of a day in milliseconds and formats epoch milliseconds as a date.
 */
package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Time constants and date formatting.
 */
public final class TimeUtil {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; the L keeps the product in long arithmetic.
     */
    public static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private TimeUtil() {
    }

    public static String formatDate(long millis) {
        // The date is taken in the JVM's default zone, so one instant may format as a different
        // day on another machine.
        return DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
