/*
 * Builds syslog record handlers from record configurations. RecordParsers creates the parsers, and
 * each one is wrapped in a handler that passes the message text together with a file capture made
 * from the sender.
 */
package unnamed;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import wc.reporter.parsers.configuration.RecordConfigurations;

/**
 * Makes the handlers that turn syslog messages of a record configuration into records: each
 * hands a message's text to one of the configuration's record parsers, the sender standing for
 * the record's source.
 */
public final class RecordConsumerFactory {

    /**
     * The same map object as RecordParsers.DEFAULT_OPTIONS.
     */
    public static final Map<String, String> DEFAULT_MODE = RecordParsers.DEFAULT_OPTIONS;

    private RecordConsumerFactory() {
    }

    /**
     * @param enabledDataTypes the data types taken, all when null or empty
     */
    public static Collection<RecordHandler> createConsumers(RecordConfigurations configs, ZoneId zone, List<RecordProcessor> consumers,
                                                            Collection<String> enabledDataTypes, Collection<String> disabledFields,
                                                            Map<String, String> mode) {
        // A null enabledDataTypes is passed as an empty list. The sender becomes a Path, so a
        // sender holding characters that are invalid in a path makes Path.of throw
        // InvalidPathException. The returned list cannot be modified.
        return RecordParsers.create(configs, zone, consumers, null == enabledDataTypes ? List.of() : enabledDataTypes, disabledFields, mode)
                .stream()
                .map(parser -> (RecordHandler) (sender, text) -> parser.parse(text, new FileRecordCapture(Path.of(sender), null)))
                .toList();
    }

    /**
     * @return the record field that each log key gives
     */
    public static Map<String, String> createFieldMapping(RecordConfigurations configs) {
        // Returns the configuration's field map as it is.
        return configs.fieldMapGet();
    }
}
