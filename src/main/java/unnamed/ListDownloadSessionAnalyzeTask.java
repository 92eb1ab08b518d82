/*
 * Gathers the results of a set number of categorization updates and then runs one web session
 * re-analysis covering every site whose update changed records. Each result is first logged by the
 * inherited logger, then counted, and its "appsite" field is kept when at least one record was
 * updated. When the count reaches the expected number, an optional session tracker configuration
 * is read as JSON from the customer data setting. The analysis then runs over the last result's
 * connection, start and stop times. One instance is shared as the consumer of several updaters, so
 * the expected count must equal how many results will actually be delivered.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.TreeSet;

import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.utilProductPaths;

public class ListDownloadSessionAnalyzeTask extends MetricUpdateResultLogger {
    private static final String TASK_NAME = "ListDownloadMetricUpdaterNonCloudPostUpdateSessionAnalyzeTask";

    private final ProductType product = ProductType.DEFAULT;

    /**
     * Sorted and deduplicated, so a site reported by several results appears once in both the
     * debug log and the hit domain list.
     */
    private final TreeSet<String> appSites = new TreeSet<>();

    /**
     * Number of accept calls that triggers the analysis; with zero or a negative value the
     * equality below is never met and no analysis runs.
     */
    private final int expectedCount;
    private int receivedCount = 0;

    public ListDownloadSessionAnalyzeTask(int expectedCount) {
        super("System");
        this.expectedCount = expectedCount;
    }

    @Override
    public void accept(MetricCategorizationUpdater.UpdateResults result) {
        super.accept(result);

        // The analysis fires only on the call where the count equals the expected number: with 3
        // expected, the third call runs it and a fourth call (count 4) does nothing.
        receivedCount++;
        // Only results that changed at least one record add their site, so if no update changed
        // anything the set stays empty and the analyzer is skipped.
        if (result.getResponse().getUpdated() > 0) {
            appSites.add(result.getFields().get("appsite"));
        }

        if (receivedCount == expectedCount) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                final String methodName = "accept";
                AppLogger.getInstance().debug(TASK_NAME, methodName, String.format("Re-Analyze sessions for %s apps: %s", appSites.size(), appSites));
            }
            if (!appSites.isEmpty()) {
                if (AppLogger.getInstance().isDebugEnabled()) {
                    final String methodName = "accept";
                    AppLogger.getInstance().debug(TASK_NAME, methodName, String.format("Kick off session analyzer"));
                }
                String customConfig = MetricServerConfig.getConfigValue(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
                SessionTrackerConfiguration configuration = null;

                // With no custom setting, or if parsing fails below, the configuration stays null
                // and the analyzer still runs with it.
                if (customConfig != null) {
                    ObjectMapper mapper = MapperFactory.createMapper(MetricServerConfig.getCompanyConfig(product).getServerConfiguration());
                    try {
                        configuration = mapper.readValue(customConfig, SessionTrackerConfiguration.class);
                    } catch (IOException e) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            final String methodName = "accept";
                            AppLogger.getInstance().error(TASK_NAME, methodName, String.format("ERROR: Unable to load custom tracker config. %s", e));
                        } // end if
                    } // end try - catch
                } // end if

                try {
                    // Connection settings and the time window come from whichever result arrived
                    // last, so all updates sharing this instance should cover the same index and
                    // window.
                    WebSessionMetricIndexPopulator analyzer = new WebSessionMetricIndexPopulator(
                            SessionTrackerState.builder().setConnectionSettings(result.getConfig()).
                                    setPolicyStore(MetricServerConfig.getPolicyStore(product)).
                                    setDomainCounter(MetricServerConfig.forProduct(product)).
                                    setSession(MetricServerConfig.getSession(product)).
                                            setStartTime(result.getStart()).
                                            setEndTime(result.getStop()).
                                            setConfiguration(configuration).
                                            addHitDomains(appSites).
                                            setSessionsPath(utilProductPaths.createMyFilesPath("sessions")).
                                            build()
                    );

                    analyzer.run();
                } catch (Throwable e) {
                    if (AppLogger.getInstance().isErrorEnabled()) {
                        final String methodName = "performJob";
                        AppLogger.getInstance().error(TASK_NAME, methodName, String.format("ERROR: Unable to evaluate session for %s from %s to %s on %s. %s", appSites, result.getStart(), result.getStop(), result.getConfig().getIndex(), e));
                    }
                }
            }
        }
    }

}
