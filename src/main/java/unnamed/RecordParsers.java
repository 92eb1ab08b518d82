/*
 * create returns one parser that turns each line into a map of fields and feeds it to a shared
 * FortigateWebRecordGenerator. It then emits the finished record and whatever records the
 * generator hands back. finish asks the generator for its remaining records and emits them with
 * the capture of the last line. Each emitted record becomes an HttpRequest2 that every processor
 * receives. The generator and the last capture carry over from line to line, so one parser keeps
 * state across all the lines it sees.
 */
package unnamed;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.FortigateWebRecord;

/**
 * Makes the parsers of a record configuration: each line's key=value pairs (values may be quoted)
 * become the fields the configuration maps them to; lines of a data type that is not enabled (when
 * any are) are skipped. A FortigateWebRecordGenerator pairs the web and traffic lines into web
 * records ("yyyy-MM-dd HH:mm:ss" times in the zone; "blocked", "block" and "deny" results are
 * BLOCKED), which go, without the disabled fields, to each processor in order.
 */
public final class RecordParsers {

    public static final Map<String, String> DEFAULT_OPTIONS = Map.of();

    /**
     * Group 1 is the key. Group 2 is a double-quoted value without its quotes, and group 3 is an
     * unquoted value that runs up to the next whitespace. For example, user="a b" port=80 gives
     * user mapped to "a b" and port mapped to "80".
     */
    private static final Pattern PAIR = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> BLOCKED = Set.of("blocked", "block", "deny");

    private RecordParsers() {
    }

    public static Collection<RecordParser> create(RecordConfigurations configs, ZoneId zone, List<RecordProcessor> processors,
                                                  Collection<String> enabledDataTypes, Collection<String> disabledFields,
                                                  Map<String, String> options) {
        // The result is matched without regard to case, so "Deny" and "BLOCK" both become BLOCKED.
        // A null result or any other value, such as "allow", becomes ALLOWED.
        FortigateWebRecordGenerator generator = new FortigateWebRecordGenerator(s -> s, s -> parseTime(s, zone),
                s -> null != s && BLOCKED.contains(s.toLowerCase(Locale.ROOT)) ? BaseToken.ResultType.BLOCKED : BaseToken.ResultType.ALLOWED,
                s -> null == s ? null : s.toLowerCase(Locale.ROOT), false);
        return List.of(new RecordParser() {
            private FileRecordCapture last;

            @Override
            public void parse(String line, FileRecordCapture capture) {
                // Kept so that finish can attach the records it flushes to the file of the latest
                // line. It is still null if finish runs before any parse.
                last = capture;
                Map<String, String> params = new HashMap<>();
                Matcher pair = PAIR.matcher(line);
                while (pair.find()) {
                    String field = configs.fieldMapGet().get(pair.group(1));
                    // Only keys found in the field map are kept. When one key repeats, or two keys
                    // map to the same field, the values are joined with a space: "a" followed by
                    // "b" gives "a b".
                    if (null != field) params.merge(field, null != pair.group(2) ? pair.group(2) : pair.group(3), (a, b) -> a + " " + b);
                }
                // A line is skipped when it has no mapped pair. It is also skipped when the
                // enabled set is non-empty and the line's type is missing or not in that set.
                if (params.isEmpty() || (!enabledDataTypes.isEmpty() && !enabledDataTypes.contains(params.get(BaseToken.TokenName.TYPE.key()))))
                    return;
                // A line the generator rejects is logged at debug level and dropped. The records
                // handed back below are collected either way.
                try {
                    emit(generator.generate(params), capture);
                } catch (ParseException | IllegalArgumentException e) {
                    AppLogger.getInstance().debug("RecordParsers", "parse", "Skipped line " + line + ". " + e);
                }
                // After every line, the records the generator hands back are emitted with this
                // line's capture; finish asks again with true.
                generator.getPartialRecords(false).forEach(r -> emit(r, capture));
            }

            @Override
            public void finish() {
                generator.getPartialRecords(true).forEach(r -> emit(r, last));
            }

            private void emit(RecordInfo info, FileRecordCapture capture) {
                // A record that is not a FortigateWebRecord, or that has no time, is dropped. A
                // time that does not parse leaves no time, because parseTime then returns empty.
                if (!(info instanceof FortigateWebRecord r) || null == r.getDatetime()) return;
                Map<String, Object> fields = new HashMap<>();
                fields.put("url", r.getUrl());
                fields.put("domain", r.getDomain());
                fields.put("ip", r.getIpAddress());
                fields.put("user", r.getUser());
                fields.put("category", r.getCategory());
                fields.put("bytes", r.getRcvdbytes());
                fields.put("resultcode", r.getResultcode());
                fields.put("result", null == r.getResult() ? null : r.getResult().name());
                fields.put("protocol", r.getProtocol());
                fields.put("srcport", r.getSourceport());
                fields.put("sessionid", r.getSessionid());
                fields.put("useragent", r.getUseragent());
                // Disabled fields are removed first and null values after. A null value leaves its
                // key out of the map instead of mapping the key to null.
                fields.keySet().removeAll(disabledFields);
                fields.values().removeIf(Objects::isNull);
                // Every processor receives the same record instance, in list order, and the record
                // is tagged with the capture's path.
                HttpRequest2 record = new HttpRequest2(r.getDatetime(), capture.getPath().toString(), false, fields);
                processors.forEach(p -> p.process(record));
            }
        });
    }

    /**
     * The text is trimmed before it is parsed with the fixed pattern. Null, or text that does not
     * fit the pattern, gives empty instead of throwing. The local time is then placed in the given
     * zone.
     */
    private static Optional<ZonedDateTime> parseTime(String value, ZoneId zone) {
        try {
            return Optional.ofNullable(value).map(v -> LocalDateTime.parse(v.trim(), TIME).atZone(zone));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }
}
