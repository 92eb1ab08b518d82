/*
 * While imports run, addImportRange gathers one time range for each log source. performJob copies
 * that map under the lock and then works through it. For each source that has a metric server
 * configuration, it runs a WebSessionMetricIndexPopulator over the source's range. Between sources
 * it checks for cancellation. The job passes itself to the populator as its session.
 */
package unnamed;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.utilProductPaths;

/**
 * The queue job "Session Analyzer": builds the web sessions of a product's log sources, each over
 * the range of time added for it.
 */
public class SessionAnalyzerJob extends CancellationToken {

    private static final String JOB_NAME = "Session Analyzer";

    private final ProductType product;
    private final SessionTrackerConfiguration configuration;
    /**
     * The range of each source, as {start, stop}; a range added again for a source widens it.
     */
    private final Map<String, ZonedDateTime[]> ranges = new LinkedHashMap<>();
    private String username;

    /**
     * @param configuration the tracker configuration, or null for the default one
     */
    public SessionAnalyzerJob(ProductType product, SessionTrackerConfiguration configuration) {
        super(JOB_NAME, 0);
        this.product = product;
        this.configuration = configuration;
        setDescription(JOB_NAME);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public synchronized void addImportRange(String source, ZonedDateTime start, ZonedDateTime stop) {
        // Example: 10:00–12:00, then 11:00–14:00 merge into 10:00–14:00. Separate ranges
        // 08:00–09:00 and 13:00–14:00 merge into 08:00–14:00, covering the gap. A new array
        // replaces the old one rather than changing it. The lock keeps concurrent imports from
        // losing each other's updates.
        ranges.merge(source, new ZonedDateTime[] {start, stop}, (old, added) -> new ZonedDateTime[] {
            old[0].isBefore(added[0]) ? old[0] : added[0], old[1].isAfter(added[1]) ? old[1] : added[1]});
    }

    @Override
    public boolean performJob() {
        Map<String, ZonedDateTime[]> toRun;
        // Copied under the lock so imports can keep adding ranges while slow populators run.
        // Ranges added meanwhile go into the map but not into this run. The arrays are shared, but
        // merge never changes them in place.
        synchronized (this) {
            toRun = new LinkedHashMap<>(ranges);
        }
        for (Map.Entry<String, ZonedDateTime[]> range : toRun.entrySet()) {
            // A cancel takes effect before the next source; sources already done are not undone.
            if (isCancelled()) {
                return false;
            }
            // A source with no metric server configuration is skipped without a log entry.
            MetricServerConfig.getMetricServerConfig(range.getKey()).ifPresent(metricConfig ->
                    new WebSessionMetricIndexPopulator(SessionTrackerState.builder().setConnectionSettings(metricConfig)
                            .setPolicyStore(MetricServerConfig.getPolicyStore(product))
                            .setDomainCounter(MetricServerConfig.forProduct(product))
                            .setSession(this)
                            .setStartTime(range.getValue()[0])
                            .setEndTime(range.getValue()[1])
                            .setConfiguration(configuration)
                            .setSessionsPath(utilProductPaths.createMyFilesPath("sessions"))
                            .build()).run());
        }
        // Reports failure when the cancel came during the last source.
        return !isCancelled();
    }

    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder(super.toString()).append(" for ").append(product).append(" by ").append(username);
        ranges.forEach((source, range) -> text.append(", ").append(source).append(' ').append(range[0]).append(" to ").append(range[1]));
        return text.toString();
    }
}
