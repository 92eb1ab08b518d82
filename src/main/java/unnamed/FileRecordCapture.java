/*
 * An immutable pair of a log file path and the tenant its records belong to; both are set once and
 * afterwards only read.
 */
package unnamed;

import java.nio.file.Path;

/**
 * A log file to read records from, for a tenant.
 */
public class FileRecordCapture {

    private final Path path;
    private final String tenant;

    public FileRecordCapture(Path path, String tenant) {
        this.path = path;
        this.tenant = tenant;
    }

    public Path getPath() {
        return path;
    }

    public String getTenant() {
        return tenant;
    }
}
