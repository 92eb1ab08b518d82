/*
 * Builds one log record from several input lines. Each line read selects its tokens by matching
 * the line against the configured line patterns, parses them, merges them with the pending partial
 * row that shares the same id token value, and fills the composite tokens whose parts are all
 * present. Once the row is complete, a record is returned. Otherwise the row stays in
 * pendingRecords for later lines, unless the end-of-record pattern is reached first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.logging.logging;

/**
 * LogfileParser that handles Text Multiline Parser
 *
 */
public class MultilineTextParser extends LogfileParser {
    private static final String PARSER_NAME = "LogfileTextMultilineParser";
    private final LogfileConfiguration.MultiLineConfig multiLineConfig;
    /**
     * Partial token rows keyed by id token value, carried between calls until they complete or hit
     * the end-of-record line.
     */
    private final Map<String, Map<String, String>> pendingRecords = new HashMap<>();

    public MultilineTextParser(LogfileConfiguration configuration, ParserContext ctx) {
        super(configuration, ctx);

        multiLineConfig = configuration.multiLineConfigGet();
    }

    @Override
    public LogRecord readAndParseSingle() throws LogParseException {
        verifyReader();
        verifyFile();
        if ( !prepared ) prepare();

        String source = null;

        try {
            while (true) {
                try {
                    source = readLine();
                } catch (ReadLineException e) {
                    throw e;
                }

                Map<String, String> tokenRow =
                        parseTokens(source, selectTokens(source),
                                configuration.compositeTokensGet(), multiLineConfig.isOneTokenPerLine(), false);

                // merge with the pending partial record of the same id
                String rowId = "no id key";
                // Without an id token, every line shares the single key "no id key", so all lines
                // feed one pending row. A row that lacks the id token yields a null key, which
                // HashMap accepts.
                if (null != multiLineConfig.idTokenGet())
                    rowId = tokenRow.get(multiLineConfig.idTokenGet().nameGet());

                Map<String, String> existRow = pendingRecords.get(rowId);
                // putAll runs after parsing, so values stored from earlier lines overwrite any
                // same-named token parsed from the current line.
                if (null != existRow) tokenRow.putAll(existRow);

                // Only composite tokens whose parts are all present are applied, so a partially
                // known composite waits for later lines.
                Collection<LogfileConfiguration.CompositeToken> completeTokens = filterCompleteTokens(tokenRow, configuration.compositeTokensGet());
                applyCompositeTokens(tokenRow, completeTokens);

                if (isComplete(tokenRow)) {
                    LogRecord record = RecordFactory.createRecord(configuration, tokenRow, context);
                    // The pending row is dropped before the skip check, so a skipped record leaves
                    // no partial state behind.
                    pendingRecords.remove(rowId);

                    if ( record.getResult() == LogRecord.Result.SKIP ) {
                        if ( logging.getInstance().pmedReady() )
                            logging.getInstance().pmed(PARSER_NAME, "readAndParseSingle", "Skipped result code \'" + record.getResultCode() + "\' found.");

                        throw new SkippedResultException(record.getResultCode(), source);
                    }

                    return record;
                }

                // The row is stored before the end-of-record check, which then removes it again if
                // the record must be abandoned.
                pendingRecords.put(rowId, tokenRow);
                // Reaching a line that matches the end-of-record pattern with a non-empty but
                // incomplete row discards the row and reports the failure.
                if (null != multiLineConfig.endOfRecordRegexGet() && source.matches(multiLineConfig.endOfRecordRegexGet()) && !tokenRow.isEmpty()) {
                    pendingRecords.remove(rowId);
                    throw new LogParseException("Reached end of record, but did not complete all tokens", source);
                }
            }
        } catch (LogParseException e) {
            // LogParseException, including SkippedResultException which extends it, passes through
            // unchanged; any other exception is wrapped.
            throw e;
        } catch (Exception e) {
            throw new LogParseException(e);
        }
    }

    //Checks if all tokens (considering "|" as logical OR) are present in the given token row.
    private boolean hasAllTokens(Map<String, String> tokenRow, LogfileConfiguration.CompositeToken ct) {
        // Create a copy of token names from the composite token
        Set<String> requiredTokens = new HashSet<>(ct.tokenNamesGet());

        // Remove all token names that are present in the row
        requiredTokens.removeAll(tokenRow.keySet());

        // Check if any token names remained. If so, that means we don't have all of them in the row
        return requiredTokens.stream()
                .filter(tokenName -> {
                    // A required name containing "|" lists alternatives. For example, "host|ip"
                    // counts as present when the row has either "host" or "ip".
                    Set<String> options = new HashSet<>(Arrays.asList(tokenName.split("\\|")));
                    return !options.stream().anyMatch(tokenRow::containsKey);
                })
                .collect(Collectors.toSet()).isEmpty();
    }

    private Collection<LogfileConfiguration.CompositeToken> filterCompleteTokens( Map<String, String> tokenRow, Collection<LogfileConfiguration.CompositeToken> tokens) {
        Collection<LogfileConfiguration.CompositeToken> filteredTokens = new ArrayList<>();

        for (LogfileConfiguration.CompositeToken t : tokens )
            if ( hasAllTokens(tokenRow, t) ) filteredTokens.add(t);

        return filteredTokens;
    }

    /**
     * Returns the key of the first line-map entry whose regex matches the whole line, or null when
     * none match.
     */
    private String findLineId(String source) {
        for (Map.Entry<String, String> e : multiLineConfig.tokenLineMapGet().entrySet())
            if ( source.matches( e.getValue() ) )
                return e.getKey();

        return null;
    }

    private Collection<LogfileConfiguration.Token> selectTokens(String source) {
        String lineId = findLineId(source);
        Collection<LogfileConfiguration.Token> tokens = new ArrayList<>();

        // Tokens with a keyword expression apply to every line. Line-bound tokens apply only when
        // their line id equals the matched one, so a null line id selects keyword tokens only.
        for (LogfileConfiguration.Token t : configuration.tokensGet() )
            if ( null != t.keywordExpressionGet() ) tokens.add(t);
            else if ( null != t.lineIdGet() && t.lineIdGet().equals(lineId) )
                tokens.add(t);

        // add id token to manipulate and store partials
        if ( null != multiLineConfig.idTokenGet() )
            tokens.add( multiLineConfig.idTokenGet() );

        return tokens;
    }
}
