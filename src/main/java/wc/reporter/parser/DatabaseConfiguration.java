/*
 * Reuses the text-log format for rows read by a query. The tokens and the result map pass through
 * to LogfileConfiguration, while the composite tokens are always empty and the multi-line settings
 * always null here.
 */
package wc.reporter.parser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The format of a database log source: the JDBC connection string (with {host}, {port} and
 * {database}) and the query that reads its records; each row's columns, by lower-case label, are the
 * tokens of a record.
 */
public class DatabaseConfiguration extends LogfileConfiguration {

    private final String connectionString;
    private final String query;

    public DatabaseConfiguration(String configName, Collection<Token> tokens, Map<String, LogRecord.Result> resultMap,
                                 String connectionString, String query) {
        // List.of() is immutable, so adding to compositeTokensGet() of a database format throws
        // UnsupportedOperationException.
        super(configName, tokens, List.of(), resultMap, null);
        this.connectionString = connectionString;
        this.query = query;
    }

    public String connectionStringGet() {
        return connectionString;
    }

    public String queryGet() {
        return query;
    }
}
