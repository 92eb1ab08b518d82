/*
 * Wraps a RecordConfigurations so that record-based formats can be passed where a
 * LogfileConfiguration is expected. The record configurations are kept for the record parsers to
 * read.
 */
package unnamed;

import java.util.List;
import java.util.Map;

import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;

/**
 * A logfile configuration read by record parsers instead of token regexes.
 */
public class RecordLogfileConfiguration extends LogfileConfiguration {

    private final RecordConfigurations recordConfigurations;

    public RecordLogfileConfiguration(RecordConfigurations recordConfigurations) {
        // The base class receives only the configuration's name, two empty lists, an empty map and
        // null, so no token data reaches it.
        super(recordConfigurations.nameGet(), List.of(), List.of(), Map.of(), null);
        this.recordConfigurations = recordConfigurations;
    }

    public RecordConfigurations getRecordConfigurations() {
        return recordConfigurations;
    }
}
