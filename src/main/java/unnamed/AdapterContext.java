/*
 * Filters log records by time and reshapes each one it keeps into an HttpRequest2 for the
 * consumer; the range gives both the limits and the zone for local times. Records arrive one at a
 * time through accept. skipped counts across all calls, and finish() reports the count at INFO.
 */
package unnamed;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import wc.reporter.parser.LogRecord;
import wc.reporter.parsers.configuration.tokens.BaseToken;

/**
 * Turns parsed log records into hit records and passes those within the time range to the
 * consumer. A record's time is its "datetime" token: epoch seconds (as in "1765792800.123") or
 * "yyyy-MM-dd HH:mm:ss" (or with a 'T') in the range's zone. Records without a readable time, or out
 * of the range, are skipped.
 */
public class AdapterContext {

    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd['T'][ ]HH:mm:ss");

    private final TimeRange range;
    private final Consumer<HttpRequest2> consumer;
    private final SourceControl control;
    private long skipped;

    public AdapterContext(TimeRange range, Map<String, String> recordOptions, Consumer<HttpRequest2> consumer, SourceControl control) {
        this.range = range;
        this.consumer = consumer;
        this.control = control;
    }

    public void accept(LogRecord record, String source) {
        ZonedDateTime time = parseTime(record.getTokens().get(BaseToken.TokenName.DATETIME.key()));
        // Both ends are inclusive, since only times strictly before start or after stop are
        // dropped. Records that arrive after the control stops are counted as skipped too.
        if (control.isStopped() || null == time || time.isBefore(range.start) || time.isAfter(range.stop)) {
            skipped++;
            return;
        }
        // The fields are a copy of the tokens, so removing the time and adding "result" (the name
        // of the result enum) leaves the record unchanged.
        Map<String, Object> fields = new HashMap<>(record.getTokens());
        fields.remove(BaseToken.TokenName.DATETIME.key());
        fields.put("result", record.getResult().name());
        consumer.accept(new HttpRequest2(time, source, false, fields));
    }

    private ZonedDateTime parseTime(String value) {
        try {
            if (null == value) return null;
            // The pattern allows only digits with one optional fraction, so Double.parseDouble
            // cannot fail here; for example, "12.5" becomes 12500 ms. Values with signs or
            // exponents fall through to the local format, fail there and give null.
            if (value.matches("\\d+(\\.\\d+)?"))
                return Instant.ofEpochMilli((long) (Double.parseDouble(value) * 1000)).atZone(range.zone);
            // The pattern's optional 'T' and optional space accept a space, a 'T' or nothing
            // between date and time; surrounding spaces are trimmed first.
            return LocalDateTime.parse(value.trim(), LOCAL).atZone(range.zone);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public void finish() {
        if (AppLogger.getInstance().isInfoEnabled())
            AppLogger.getInstance().info("AdapterContext", "finish", "Records out of the time range or without a time: " + skipped);
    }

    public static class TimeRange {

        private final ZonedDateTime start;
        private final ZonedDateTime stop;
        private final ZoneId zone;

        public TimeRange(ZonedDateTime start, ZonedDateTime stop, ZoneId zone) {
            this.start = start;
            this.stop = stop;
            this.zone = zone;
        }
    }
}
