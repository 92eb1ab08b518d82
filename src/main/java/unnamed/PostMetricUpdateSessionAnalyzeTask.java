/*
 * After a successful categorization update that changed records, re-runs web session analysis for
 * one named site over the update's start and stop window. The inherited logger reports the result
 * first. An optional session tracker configuration is then parsed from the customer data setting.
 * The analyzer is built with the update's connection settings and the product's policy store,
 * domain counter and session.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.utilProductPaths;

public class PostMetricUpdateSessionAnalyzeTask extends MetricUpdateResultLogger {
    private static final String TASK_NAME = "PostMetricUpdateSessionAnalyzeAndEventLogTask";

    /**
     * Product whose settings supply the tracker configuration, policy store, domain counter and
     * session.
     */
    private final ProductType product;
    private final String siteName;

    public PostMetricUpdateSessionAnalyzeTask(ProductType product, String logName, String siteName) {
        super(logName);
        this.product = product;
        this.siteName = siteName;
    }

    @Override
    public void accept(MetricCategorizationUpdater.UpdateResults result) {
        super.accept(result);

        // Reads the response without checking success; when called by the updater this holds,
        // since the consumer is invoked only after a successful response. Zero changes skips the
        // analysis entirely.
        if (result.getResponse().getUpdated() > 0) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                final String methodName = "accept";
                AppLogger.getInstance().debug(TASK_NAME, methodName, String.format("%d number of changes. Kick off session analyzer", result.getResponse().getUpdated()));
            }
            // We have some changes to the metric index re-evaluate the session data
            String customConfig = MetricServerConfig.getConfigValue(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
            SessionTrackerConfiguration configuration = null;

            // Without a custom setting, or if parsing fails, the configuration stays null and the
            // analysis still runs.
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
                // Only the configured site name is passed as a hit domain, not the domains from
                // the update result.
                WebSessionMetricIndexPopulator analyzer = new WebSessionMetricIndexPopulator(
                        SessionTrackerState.builder().setConnectionSettings(result.getConfig()).
                                setPolicyStore(MetricServerConfig.getPolicyStore(product)).
                                setDomainCounter(MetricServerConfig.forProduct(product)).
                                setSession(MetricServerConfig.getSession(product)).
                                setStartTime(result.getStart()).
                                setEndTime(result.getStop()).
                                setConfiguration(configuration).
                                addHitDomain(siteName).
                                setSessionsPath(utilProductPaths.createMyFilesPath("sessions")).
                                build()
                );
                analyzer.run();
            } catch (Throwable e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    final String methodName = "performJob";
                    AppLogger.getInstance().error(TASK_NAME, methodName, String.format("ERROR: Unable to evaluate session for %s from %s to %s on %s. %s", siteName, result.getStart(), result.getStop(), result.getConfig().getIndex(), e));
                }
            }
        }
    }

}
