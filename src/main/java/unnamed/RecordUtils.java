/*
 * Static helpers for record parsers. populate copies the values every row shares into a
 * FortigateWebRecord, and parseBytes turns text into a Long without throwing.
 */
package unnamed;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import wc.reporter.parsers.configuration.tokens.BaseToken.TokenName;
import wc.reporter.parsers.records.FortigateWebRecord;

/**
 * Fills the fields that all records share, and parses the values that records hold.
 */
public final class RecordUtils {

    /** The URL scheme for a destination port. */
    public static final Map<String, String> DEFAULT_SCHEMES = Map.of("80", "http://", "443", "https://", "21", "ftp://");

    private RecordUtils() {
    }

    /**
     * Sets the type, time, client address, user and session id from the row; string values go
     * through stringMapper, the time through dateParser.
     */
    public static void populate(FortigateWebRecord record, Map<String, String> params, Function<String, String> stringMapper,
                                Function<String, Optional<ZonedDateTime>> dateParser) {
        // Each value is looked up by its token's key, so stringMapper receives null for a key the
        // row lacks.
        record.setType(stringMapper.apply(params.get(TokenName.TYPE.key())));
        // dateParser must return an Optional and never null. An empty one leaves the time null,
        // and RecordParsers then drops the record when it emits.
        record.setDatetime(dateParser.apply(params.get(TokenName.DATETIME.key())).orElse(null));
        record.setIpAddress(stringMapper.apply(params.get(TokenName.IP.key())));
        record.setUser(stringMapper.apply(params.get(TokenName.USER.key())));
        record.setSessionid(stringMapper.apply(params.get(TokenName.SESSIONID.key())));
        // The user agent is looked up by the literal key "useragent" rather than by a TokenName.
        record.setUseragent(stringMapper.apply(params.get("useragent")));
    }

    /** The byte count, or null when the value is missing or not a number. */
    public static Long parseBytes(String value) {
        try {
            // Whitespace is trimmed first, so " 1024 " gives 1024. Text such as "1.5", an empty
            // string, or a number beyond the long range gives null.
            return null == value ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
