/*
 * Holds one company as Jackson reads it from JSON; it has getters only.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A cloud company: its id, name, state, whether it reports, and its time zone.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class CompanyRecord {

    /**
     * Jackson fills these private fields directly because of the field visibility setting, so no
     * setters are needed.
     */
    private String id;
    private String name;
    private int status;
    private int cloudState;
    private boolean reportingEnabled;
    private String timeZoneId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return -1 for a removed company
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return 1 for a disabled company
     */
    public int getCloudState() {
        return cloudState;
    }

    public boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
