/*
 * Reads the clock in epoch milliseconds and formats such a value as a date and time to the second.
 */
package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * The current time and its display form, in milliseconds since the epoch.
 */
public final class TimeUtils {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtils() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String format(long millis) {
        // Uses the JVM's default zone and drops milliseconds, so 999 ms past a second shows the
        // same as 0 ms.
        return STAMP.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
