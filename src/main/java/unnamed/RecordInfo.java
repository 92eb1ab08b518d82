package unnamed;

/**
 * Base interface to identify a record type.
 */
public interface RecordInfo {
    String getSource();
    String getConfigId();
    String getRecordName();
    String getDeviceLogType();

    /**
     * Defaults to null, so implementations without an id need not override it.
     */
    default String getId() { return null; }
}
