/*
 * Holds one configured log source as Jackson binds it from JSON. Jackson binds fields of any
 * visibility, and getters are ignored, so the ...Get, is... and getKey methods never become JSON
 * properties. The field names are the JSON keys. Fields left out of the JSON keep their defaults:
 * synchronous is true, the lists are empty, and the rest are null, 0 or false. setImportedTimes is
 * the only mutator. It updates four fields that are written back when the whole list is serialized
 * again.
 */
package wc.utils.xml;

import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import unnamed.DatabaseConnectionConfig;
import unnamed.ProductType;

/**
 * A configured log source: its id, its alias, and whether it is an O365 or MDefender source. For
 * imports also its proxy type (the name of its logfile configuration), whether it is imported
 * synchronously, its time zone, the data types imported (all when empty), the fields left out, the
 * metric indexes besides its own, and the times last imported. A database source also has its
 * database ("dbEngine": host, port, database, username and password). A source may name syslog
 * ports ("syslog", in the form of wc.syslog.ports) that take its live records.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class xmlLogfiles {

    private String uid;
    private String alias;
    private boolean o365;
    private boolean mDefender;
    private String typeOfProxy;
    /**
     * A source whose JSON lacks "synchronous" is treated as synchronous.
     */
    private boolean synchronous = true;
    private String timezone;
    /**
     * The defaults are immutable List.of() values, so callers must not add to the lists returned
     * for sources that did not set them.
     */
    private List<String> enabledDataTypes = List.of();
    private List<String> disabledFields = List.of();
    private String metricIndex;
    private String connectionMetricIndex;
    private String paloAltoMetricIndex;
    private String fortiGateMetricIndex;
    private long importedStart;
    private long importedStop;
    private long dateImported;
    /**
     * Has no getter, but as a field it is still serialized with the source.
     */
    private String importedBy;
    private DbEngine dbEngine;
    private String syslog;

    public String uidGet() {
        return uid;
    }

    public String aliasGet() {
        return alias;
    }

    public boolean isO365() {
        return o365;
    }

    public boolean isMDefender() {
        return mDefender;
    }

    public String typeOfProxyGet() {
        return typeOfProxy;
    }

    /**
     * @return true for a database source: one with a database
     */
    public boolean isDb() {
        return null != dbEngine;
    }

    public DbEngine dbEngineGet() {
        return dbEngine;
    }

    /**
     * @return the syslog ports of the source's live records, or null
     */
    public String syslogGet() {
        return syslog;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    /**
     * @return the customer key of the source's data, by its id
     */
    public ProductType getKey() {
        // The key is derived from the uid alone each time it is asked for, and nothing is stored.
        return ProductType.fromSerialNumber(uid);
    }

    public List<String> getEnabledDataTypes() {
        return enabledDataTypes;
    }

    public List<String> getDisabledFields() {
        return disabledFields;
    }

    public ZoneId getTimezoneId(ZoneId defaultZone) {
        // A null timezone gives the caller's zone. Any other value must be a valid zone id such as
        // "UTC", or ZoneId.of throws DateTimeException.
        return null == timezone ? defaultZone : ZoneId.of(timezone);
    }

    /**
     * An absent index gives Optional.empty, not null, so callers can fall back to a default index.
     */
    public Optional<String> getBaseMetricIndex() {
        return Optional.ofNullable(metricIndex);
    }

    public Optional<String> getBaseConnectionMetricIndex() {
        return Optional.ofNullable(connectionMetricIndex);
    }

    public Optional<String> getBasePaloAltoMetricIndex() {
        return Optional.ofNullable(paloAltoMetricIndex);
    }

    public Optional<String> getBaseFortiGateMetricIndex() {
        return Optional.ofNullable(fortiGateMetricIndex);
    }

    public long getImportedStart() {
        return importedStart;
    }

    public long getImportedStop() {
        return importedStop;
    }

    /**
     * The values are stored without any check, so start may be later than stop.
     */
    public void setImportedTimes(String user, long start, long stop, long now) {
        importedBy = user;
        importedStart = start;
        importedStop = stop;
        dateImported = now;
    }

    /**
     * Where a database source's database is.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class DbEngine {

        private String host = "";
        private int port;
        private String database;
        private String username;
        private String password;

        /**
         * @param proxy not used: the connection is the configured one
         */
        public DatabaseConnectionConfig createConnectionConfig(Optional<String> proxy) {
            // Port defaults to 0 and host to "". The database, username and password are passed as
            // read, which may be null when absent from the JSON.
            return new DatabaseConnectionConfig.Builder().withHost(host).withPort(port).withDatabase(database)
                    .withUsername(username).withPassword(password).build();
        }
    }
}
