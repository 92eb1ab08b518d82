/*
 * Formats time values for display. A string of digits is read as epoch milliseconds, and anything
 * else is parsed as an ISO date-time with an offset. Both are shown in the locale's medium style
 * in the JVM's default zone.
 */
package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.function.Function;

/**
 * Shows a time, given in epoch milliseconds or as an ISO date and time, in the locale's medium
 * form in the server's time zone; other text as it is.
 */
public class DateFormatter implements Function<String, String> {

    private final DateTimeFormatter format;

    public DateFormatter(Locale locale) {
        // The zone is fixed when the formatter is built, so a later change of the default zone
        // does not affect this instance.
        format = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).withZone(ZoneId.systemDefault());
    }

    @Override
    public String apply(String date) {
        try {
            // Text that is not all digits and has no offset or zone fails to parse and comes back
            // unchanged; a leading minus sign also sends the text to the ISO branch.
            return format.format(date.matches("\\d+") ? Instant.ofEpochMilli(Long.parseLong(date)) : ZonedDateTime.parse(date).toInstant());
        } catch (DateTimeParseException e) {
            return date;
        }
    }
}
