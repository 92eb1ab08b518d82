/*
 * Builds a LogRecord from a token map, taking the result from the configuration's result-code map.
 */
package unnamed;

import java.util.Map;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.tokens.BaseToken;

/**
 * Makes a LogRecord from a complete token row; its result is the one the configuration gives the
 * row's result code, ALLOWED when it gives none.
 */
public final class RecordFactory {

    private RecordFactory() {
    }

    public static LogRecord createRecord(LogfileConfiguration configuration, Map<String, String> tokens, ParserContext context) {
        String resultCode = tokens.get(BaseToken.TokenName.RESULTCODE.key());
        // No result code means no lookup, and a code missing from the map gives null; both end as
        // ALLOWED, so an unmapped "999" is allowed.
        LogRecord.Result result = null == resultCode ? null : configuration.resultMapGet().get(resultCode);
        // The raw result code is kept even when it is null.
        return new LogRecord(tokens, null == result ? LogRecord.Result.ALLOWED : result, resultCode);
    }
}
