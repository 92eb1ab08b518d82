/*
 * Holds a format name and a map from log key to field, both stored as given. With "date" and
 * "time" both mapped to "datetime", a record's datetime is the date value, a space, then the time
 * value.
 */
package wc.reporter.parsers.configuration;

import java.util.Map;

/**
 * The format of a log of key=value records, such as a firewall's: the record field (token name)
 * that each log key gives; keys mapped to the same field are joined with a space (as a date and a
 * time).
 */
public class RecordConfigurations {

    private final String name;
    private final Map<String, String> fieldMap;

    public RecordConfigurations(String name, Map<String, String> fieldMap) {
        this.name = name;
        this.fieldMap = fieldMap;
    }

    public String nameGet() {
        return name;
    }

    public Map<String, String> fieldMapGet() {
        return fieldMap;
    }
}
