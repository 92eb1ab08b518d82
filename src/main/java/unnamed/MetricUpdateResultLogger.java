/*
 * Logs each update result to the error reporter, separating a success that changed nothing, a
 * success with changes, and a failure; the session tasks call it first from their own accept.
 */
package unnamed;

import java.util.function.Consumer;
import unnamed.ErrorReporter.EventSeverity;

public class MetricUpdateResultLogger implements Consumer<MetricCategorizationUpdater.UpdateResults> {
    private final String logName;

    public MetricUpdateResultLogger(String logName) {
        this.logName = logName;
    }

    @Override
    public void accept(MetricCategorizationUpdater.UpdateResults result) {
        if (result.isSuccess()) {
            // The response is read only on success, where the updater has stored it.
            if (result.getResponse().getUpdated() == 0) {
                // No changes
                ErrorReporter.getInstance().report(logName, EventSeverity.INFO, "No metric fields were updated. " + result);
            } else {
                // Some changes
                ErrorReporter.getInstance().report(logName, EventSeverity.INFO, "Metric field update results: " + result);
            } // end if
        } else {
            // Failed to update fields
            ErrorReporter.getInstance().reportFailure(logName, EventSeverity.INFO, "Failed to update field: " + result);
        } // end if
    }
}
