/*
 * Installs a downloaded list archive, then refreshes metrics. performJob has the default product's
 * nativeListPluginV7 update from the archive into the data.war beside it and reload, then deletes
 * the archive. It then runs a ListDownloadMetricUpdater with this job as its progress listener.
 * The nested Scanner is a daily scheduled task that enqueues one job per waiting *.war.NEW file.
 * The job fails when update or reload fails. A failed delete is only logged, and a cancellation
 * during the metric update turns the result false.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;

import wc.utils.jobqueue.jobQueue;
import wc.utils.list.nativeListPluginV7;

/**
 * The queue job that installs a downloaded list archive, &lt;name&gt;.war.NEW, which the list
 * download leaves in the list's data folder: the program's list plugin takes it in (update, then
 * reload), and the changes of its lists are then applied to the metric index of the default
 * product (ListDownloadMetricUpdater), the sessions of the changed applications analysed anew.
 */
public class ListUpdateJob extends CancellationToken {

    private final Path archive;

    public ListUpdateJob(Path archive) {
        super("List Update", 0);
        this.archive = archive;
        setDescription("Installing the list update " + archive.getFileName());
    }

    @Override
    public boolean performJob() {
        nativeListPluginV7 plugin = MetricServerConfig.getListInfo(ProductType.getDefault()).getListPlugin();
        // Short-circuits, so reload runs only after a successful update. Either failure stops the
        // job before the archive is deleted, so the next daily scan finds the file and queues it
        // again.
        if (!plugin.update(archive.toString(), archive.resolveSibling("data.war").toString()) || !plugin.reload()) {
            setMessage("Unable to install the list update " + archive);
            return false;
        }
        try {
            // A merged update is left in place by the plugin; it is installed now.
            Files.deleteIfExists(archive);
        } catch (IOException e) {
            // Only logged, because the list is already installed; the leftover file still matches
            // *.war.NEW, so a later scan queues it again.
            AppLogger.getInstance().error("ListUpdateJob", "performJob", "Unable to remove the installed list update " + archive + ". " + e);
        }
        // Runs synchronously on this job's thread. The zone comes from the default product's
        // company server configuration, and the client settings from the metric server entry under
        // the empty key.
        new ListDownloadMetricUpdater(ListDownloadMetricUpdaterConfig.builder()
                .setZone(MetricServerConfig.getCompanyConfig(ProductType.getDefault()).getServerConfiguration())
                .applyClientConfig(MetricServerConfig.getMetricServerConfig("").get())
                .setPluginSource(MetricServerConfig.getPolicyStore(ProductType.getDefault()))
                .setConsumerFactory(ListDownloadSessionAnalyzeTask::new)
                .setProgressListener(this)
                .build()).run();
        setMessage("Installed the list update " + archive.getFileName());
        // Success only if nothing cancelled the job; the list itself stays installed either way.
        return !isCancelled();
    }

    /**
     * Queues a ListUpdateJob for each downloaded list archive waiting in the list's data folder, at
     * the start and then once a day.
     */
    public static class Scanner extends ScheduledTask {

        @Override
        public String getName() {
            return "List Update Timer Task";
        }

        @Override
        public Date getFirstDate() {
            // A first date of now makes the scheduler run the scan at once, then every 24 hours
            // after it.
            return new Date();
        }

        @Override
        public long getRepeatDelay() {
            return Duration.ofDays(1).toMillis();
        }

        @Override
        public void doTask() {
            // The glob matches only names ending in .war.NEW directly in the data directory, not
            // in subdirectories; try-with-resources closes the stream.
            try (DirectoryStream<Path> waiting = Files.newDirectoryStream(Paths.get(nativeListPluginV7.dataDir()), "*.war.NEW")) {
                for (Path archive : waiting) {
                    // Each archive becomes its own job; the true flag is passed to enqueue as is.
                    jobQueue.getInstance().enqueue(new ListUpdateJob(archive), true);
                }
            } catch (IOException e) {
                AppLogger.getInstance().error(getName(), "doTask", "Unable to look for list updates in " + nativeListPluginV7.dataDir() + ". " + e);
            }
        }
    }
}
