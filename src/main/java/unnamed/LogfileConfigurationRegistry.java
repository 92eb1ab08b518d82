/*
 * Singleton that registers three fixed logfile configurations once, at class load, and serves them
 * by name. The constructor builds one map that marks 403 and 407 as blocked, and a regex template
 * for the text format's space-separated fields. It then adds a FortiGate key-mapping
 * configuration, a line-token text configuration and an H2 database configuration. The map keeps
 * insertion order, so names are listed in the order added. Nothing adds to the map later, so after
 * construction it is only read.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parser.LogfileConfiguration.Token;
import wc.reporter.parsers.configuration.RecordConfigurations;

/**
 * The logfile configurations by name (a log source's proxy type):
 * <ul>
 * <li>"fortigate": FortiGate key=value logs (web-filter and traffic lines paired into web records);</li>
 * <li>"text": one hit a line, "yyyy-MM-dd HH:mm:ss ip user method url status bytes";</li>
 * <li>"database": the table WEBLOG (columns DATETIME, IP, USERNAME, METHOD, URL, RESULTCODE, BYTES) of
 * an H2 database, whose URL is jdbc:h2:{database}; its records are rows, so it has no line tokens.</li>
 * </ul>
 * Status 403 and 407 are BLOCKED, others ALLOWED.
 */
public final class LogfileConfigurationRegistry {

    private static final LogfileConfigurationRegistry INSTANCE = new LogfileConfigurationRegistry();

    private final Map<String, LogfileConfiguration> configurations = new LinkedHashMap<>();

    private LogfileConfigurationRegistry() {
        // Map.of gives an immutable map shared by the text and database configurations; only these
        // two codes are listed.
        Map<String, LogRecord.Result> results = Map.of("403", LogRecord.Result.BLOCKED, "407", LogRecord.Result.BLOCKED);
        String field = "^(?:\\S+ ){%d}(\\S+)";
        // datetime takes the first two fields together, which is why the field indexes of the
        // other tokens start at 2.
        List<Token> tokens = List.of(new Token("datetime", "^(\\S+ \\S+)", null, null), new Token("ip", String.format(field, 2), null, null),
                new Token("user", String.format(field, 3), null, null), new Token("method", String.format(field, 4), null, null),
                new Token("url", String.format(field, 5), null, null), new Token("resultcode", String.format(field, 6), null, null),
                new Token("bytes", String.format(field, 7), null, null));
        // FortiGate keys map to record fields, and date and time both go to datetime;
        // Map.ofEntries would throw on a repeated key, so each log key appears once.
        add(new RecordLogfileConfiguration(new RecordConfigurations("fortigate", Map.ofEntries(Map.entry("date", "datetime"),
                Map.entry("time", "datetime"), Map.entry("srcip", "ip"), Map.entry("user", "user"), Map.entry("sessionid", "sessionid"),
                Map.entry("type", "type"), Map.entry("catdesc", "category"), Map.entry("srcport", "srcport"), Map.entry("service", "protocol"),
                Map.entry("url", "url"), Map.entry("hostname", "hostname"), Map.entry("dstport", "port"), Map.entry("action", "resultcode"),
                Map.entry("rcvdbyte", "bytes"), Map.entry("agent", "useragent")))));
        add(new LogfileConfiguration("text", tokens, List.of(), results, null));
        // The quoted alias renames USERNAME to USER with exactly that case; {database} stays in
        // the URL as a placeholder.
        add(new DatabaseConfiguration("database", List.of(), results, "jdbc:h2:{database}",
                "SELECT DATETIME, IP, USERNAME AS \"USER\", METHOD, URL, RESULTCODE, BYTES FROM WEBLOG"));
    }

    public static LogfileConfigurationRegistry getInstance() {
        return INSTANCE;
    }

    private void add(LogfileConfiguration configuration) {
        // Keyed by the configuration's own name, so a second one with the same name would replace
        // the first and keep its original position.
        configurations.put(configuration.configNameGet(), configuration);
    }

    public Set<String> getConfigurationNames() {
        // Returns the map's live key set, not a copy, so removing a name from it removes the
        // configuration too.
        return configurations.keySet();
    }

    /**
     * @return the configuration of that name, or null
     */
    public LogfileConfiguration getConfiguration(String name) {
        return null == name ? null : configurations.get(name);
    }
}
