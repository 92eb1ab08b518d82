package unnamed;

/**
 * Parses the records of a captured log, one line at a time; finish hands on what it still holds.
 */
public interface RecordParser {

    void parse(String line, FileRecordCapture capture);

    default void finish() {
    }
}
