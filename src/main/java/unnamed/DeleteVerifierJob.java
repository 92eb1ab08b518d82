/*
 * Checks after a removal that none of the given files still has records on the metric server. Each
 * file's record count is asked for in turn. A count above zero is reported as an import error, and
 * a failed count is written to the job's message. The job succeeds only when every file counted
 * zero.
 */
package unnamed;

import java.io.IOException;
import java.util.Set;

/**
 * Checks that the metric server holds no records of the given files any more; reports those that
 * are left.
 */
public class DeleteVerifierJob extends CancellationToken {

    private final MetricServerConfiguration server;
    private final Set<String> fileNames;

    public DeleteVerifierJob(MetricServerConfiguration server, Set<String> fileNames) {
        super("Delete Verifier", 0);
        this.server = server;
        this.fileNames = fileNames;
        setDescription("Verifying the removal of " + fileNames);
    }

    @Override
    public boolean performJob() {
        boolean removed = true;
        for (String fileName : fileNames) {
            try {
                long left = ImportAcknowledger.count(server, fileName);
                // Any failure sets the result to false but the loop goes on, so every file is
                // checked; an empty set succeeds.
                if (left > 0) {
                    removed = false;
                    ErrorReporter.getInstance().error("system", ErrorReporter.EventSeverity.IMPORT,
                            String.format("%d records of %s are left after their removal", left, fileName));
                }
            } catch (IOException e) {
                removed = false;
                setMessage("Verifying the removal of " + fileName + " failed. " + e);
            }
        }
        return removed;
    }
}
