/*
 * A scheduled task whose doTask reads the distinct category names from the product's metric index.
 * It adds each non-blank name the URL list lacks through the list editor, and reloads the list's
 * custom entries and categories when any was added. It then reports the count or the error to a
 * ResultListener. The one-argument constructor supplies a listener that writes both outcomes to
 * the application log.
 */
package unnamed;

import java.time.Duration;
import java.util.Date;

import wc.jetty.jal.cloud.ListModifications;

/**
 * Brings the categories that third-party log sources give their records into the URL list: each
 * distinct category of the product's metric index that the list does not know is added as a
 * custom category, and the list is reloaded. Scheduled daily while the product's third-party
 * category sync is on.
 */
public class ThirdPartyCategorySyncTask extends ScheduledTask {

    public static final String NAME = "Metric Category Sync Timer Task";
    private static final String CLASS_NAME = "ThirdPartyCategorySyncTask";

    /**
     * Told the outcome of a run.
     */
    public interface ResultListener {
        void setError(String error, String data);

        void setNumberOfEntries(int entries);
    }

    private final ProductType product;
    private final ResultListener listener;

    public ThirdPartyCategorySyncTask(ProductType product) {
        this(product, new ResultListener() {
            @Override
            public void setError(String error, String data) {
                AppLogger.getInstance().error(CLASS_NAME, "doTask", error + " " + data);
            }

            @Override
            public void setNumberOfEntries(int entries) {
                AppLogger.getInstance().info(CLASS_NAME, "doTask", "Added " + entries + " third-party categories for " + product);
            }
        });
    }

    public ThirdPartyCategorySyncTask(ProductType product, ResultListener listener) {
        this.product = product;
        this.listener = listener;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Date getFirstDate() {
        // The first date is the time of the call, and later runs are one day (86,400,000 ms)
        // apart.
        return new Date();
    }

    @Override
    public long getRepeatDelay() {
        return Duration.ofDays(1).toMillis();
    }

    @Override
    public void doTask() {
        try {
            int added = 0;
            for (DistinctValuesQuery.Entry entry : ListModifications.getDistinctCategories(product)) {
                // Blank names are skipped, as is any name the list already has a category for, so
                // a second run over the same data adds nothing.
                if (!entry.getValue().isBlank() && MetricServerConfig.getListInfo(product).getCategoryByName(entry.getValue()) == null) {
                    MetricServerConfig.getListEditor(product).addCategory(entry.getValue());
                    added++;
                }
            }
            // The reload runs only when a category was added. An exception after some additions
            // leaves them in place without a reload.
            if (added > 0) {
                MetricServerConfig.getListInfo(product).getListPlugin().reloadCustomEntriesAndCategories();
            }
            // The count is reported even when it is 0.
            listener.setNumberOfEntries(added);
        } catch (Exception e) {
            // Any exception, whether from the listing, the editor or the reload, is reported with
            // its stack trace instead of escaping the scheduled run.
            listener.setError("ERROR: Unable to sync the third-party categories. " + e, AppLogger.getStackTrace(e));
        }
    }
}
