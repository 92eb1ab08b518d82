/*
 * Holds one import's source file or database connection, its customer id and its import window in
 * epoch ms. The importing and aborted flags are volatile, so an import on one thread and an abort
 * from another see each other's writes. Lombok @Getter generates getters for every field, and
 * dateImported also gets a setter.
 */
package unnamed;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * One log file (or database log source) to import: its file, the log source it belongs to (whose
 * id is also the customer of its data), the range of time to import in epoch ms, and for a
 * database source the connection that opens it. The import marks it begun, ended or aborted.
 */
@Getter
public class LogfileData {

    private final String fileName;
    private final String uid;
    private final long importStart;
    private final long importStop;
    /**
     * Public as well as having a getter; null marks a file source, which is how getSourceName and
     * getTotalBytes choose the file path.
     */
    public final DatabaseConnectionConfig databaseSource;
    @Setter
    private long dateImported;
    private volatile boolean importing;
    private volatile boolean aborted;

    public LogfileData(String fileName, String uid, long importStart, long importStop, DatabaseConnectionConfig databaseSource) {
        this.fileName = fileName;
        this.uid = uid;
        this.importStart = importStart;
        this.importStop = importStop;
        this.databaseSource = databaseSource;
    }

    /**
     * @return the log source's name: the file name, or the database's for a database source
     */
    public String getSourceName() {
        // A database source whose getDatabase is empty falls back to the file name.
        return null == databaseSource ? fileName : databaseSource.getDatabase().orElse(fileName);
    }

    public String getCustomerId() {
        return uid;
    }

    /**
     * @return the file's size, or 1 for a database source, whose size is not known before reading
     */
    public long getTotalBytes() {
        // File.length gives 0, without throwing, for a file that does not exist.
        return null == databaseSource ? new File(fileName).length() : 1;
    }

    public String getImportStartTime() {
        return TimeUtils.format(importStart);
    }

    public String getImportStopTime() {
        return TimeUtils.format(importStop);
    }

    public void beginImport() {
        importing = true;
        // Clearing aborted lets a source that was aborted once be imported again.
        aborted = false;
    }

    public void endImport() {
        importing = false;
    }

    public void abortImport() {
        // Sets only the flag; importing stays as it was until endImport is called.
        aborted = true;
    }
}
