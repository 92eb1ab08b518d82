/*
 * Runs once a day at a configured hour and fills web session data for the previous calendar day.
 * In cloud mode it walks the company registry, skipping inactive, disabled, non-reporting and
 * index-less companies. On premises it walks the configured data sources instead, skipping two
 * flagged kinds and any without a metric index. For each entry, buildAnalyzerParams assembles the
 * analyzer state from the product's settings and an optional JSON tracker configuration, and the
 * analyzer runs synchronously. A lock held for the whole pass makes a run that finds a previous
 * pass still going return without doing anything.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

public class SessionPopulatorPostProcessingTask extends ScheduledTask {

    private static final String LOG_NAME = "SessionPopulatorPostProcessingTask";
    /**
     * Held for the whole of doTask, letting a later trigger detect that the previous pass has not
     * finished.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * One day between runs, returned in milliseconds as the repeat delay.
     */
    private final Duration interval = Duration.ofDays(1);
    // Hour of day when this task runs
    private final int hourOfDay = Integer.parseInt(System.getProperty("wc.sessions.task.hour", "2"));

    @Override
    public String getName() {
        return "Web Session Populator Post Processing Timer Task";
    }

    @Override
    public Date getFirstDate() {
        // First run is computed by the inherited nextRunAt from the hour property, which defaults
        // to 2; a non-numeric property throws NumberFormatException when the task is created.
        return nextRunAt(hourOfDay);
    }

    @Override
    public long getRepeatDelay() {
        return interval.toMillis();
    }

    /**
     * The window is the 24 hours before the given time; with time at midnight it covers the whole
     * previous day in that zone.
     */
    private SessionTrackerState buildAnalyzerParams(ProductType product, ZonedDateTime time, MetricServerConfiguration metricConfig) {
        SessionTrackerState.SessionTrackerStateBuilder sessionBuilder = SessionTrackerState.builder().
                setSession(MetricServerConfig.getSession(product)).
                setPolicyStore(MetricServerConfig.getPolicyStore(product)).
                setDomainCounter(MetricServerConfig.forProduct(product)).
                setConnectionSettings(metricConfig).
                setStartTime(time.minusDays(1)).
                setEndTime(time).
                setSessionsPath(utilProductPaths.createMyFilesPath("sessions"));

        String customConfig = MetricServerConfig.getConfigValue(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
        // Without a custom setting, or when it fails to parse, no configuration is set on the
        // builder and the analyzer runs with whatever the builder defaults to.
        if (customConfig != null) {
            ObjectMapper mapper = MapperFactory.createMapper(MetricServerConfig.getCompanyConfig(product).getServerConfiguration());
            try {
                sessionBuilder.setConfiguration(mapper.readValue(customConfig, SessionTrackerConfiguration.class));
            } catch (JsonProcessingException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    final String methodName = "buildSessionTrackerConfig";
                    AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Unable to map '%s' to object. %s", customConfig, e));
                }
            }
        }
        return sessionBuilder.build();
    }

    @Override
    public void doTask() {
        final String methodName = "doTask";
        // If another pass still holds the lock, this trigger is skipped instead of waiting.
        if (this.lock.isLocked()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Previous thread still running. Do Nothing."));
            }
            return;
        }

        // Today's date at 00:00 from the system clock; combined with each zone below it gives
        // midnight of that date in that zone.
        final LocalDateTime time = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS);
        lock.lock();
        try {
            if (cfsCfgMaster.instance.isCloud()) {
                // Need to enumerate all companies
                for (CompanyRecord company : MetricServerConfig.getCompanyRegistry(ProductType.DEFAULT).getCompanies().getRecords()) {
                    // Companies with status -1 are skipped without logging.
                    if (company.getStatus() == -1) {
                        continue;
                    } // end if
                    if (company.getCloudState() == 1) {
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Cloud company %s(%s) disabled. Do not populate sessions info.", company.getName(), company.getId()));
                        }
                        continue;
                    }
                    if (!company.isReportingEnabled()) {
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Cloud company %s(%s) reporting disabled. Do not populate sessions info.", company.getName(), company.getId()));
                        }
                        continue;
                    }
                    Optional<MetricServerConfiguration> metricConfig = MetricServerConfig.getMetricServerConfig(company.getId());
                    if (!metricConfig.isPresent()) {
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Cloud company %s(%s) metric index is empty.", company.getName(), company.getId()));
                        }
                        continue;
                    }
                    if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Calculating web Sessions for Cloud company %s(%s).", company.getName(), company.getId()));
                    }

                    // Each company's own time zone sets its window, so the same calendar day is
                    // analysed in local time.
                    ZonedDateTime zTime = ZonedDateTime.of(time, ZoneId.of(company.getTimeZoneId()));
                    // The product is derived from the company id, so each company's own settings
                    // feed the analyzer.
                    SessionTrackerState analyzerParams = buildAnalyzerParams(ProductType.fromSerialNumber(company.getId()), zTime, metricConfig.get());

                    WebSessionMetricIndexPopulator analyzer = new WebSessionMetricIndexPopulator(analyzerParams);
                    // Runs synchronously, one company at a time; an exception leaves the loop, and
                    // the finally block still releases the lock.
                    analyzer.run();

                } // end for
            } else {
                // On premises a single zone, taken from the default product's server
                // configuration, is used for every data source.
                ZonedDateTime zTime = ZonedDateTime.of(time, MetricServerConfig.getCompanyConfig(ProductType.DEFAULT).getServerConfiguration());
                for (xmlLogfiles logfile : cfsCfgMaster.xmgr.getXmlLogfiles()) {
                    // Sources flagged by either of these two checks get no session analysis.
                    if (logfile.isO365() || logfile.isMDefender()) {
                        continue;
                    } // end if
                    Optional<MetricServerConfiguration> metricConfig = MetricServerConfig.getMetricServerConfig(logfile.uidGet());
                    if (!metricConfig.isPresent()) {
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Metric index for data source %s(%s) is empty.", logfile.aliasGet(), logfile.uidGet()));
                        }
                        continue;
                    }
                    if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(LOG_NAME, methodName, String.format("Calculating web Sessions for data source %s(%s).", logfile.aliasGet(), logfile.uidGet()));
                    }

                    // All data sources share the default product's settings and differ only in
                    // their metric index configuration.
                    SessionTrackerState analyzerParams = buildAnalyzerParams(ProductType.DEFAULT, zTime, metricConfig.get());
                    WebSessionMetricIndexPopulator analyzer = new WebSessionMetricIndexPopulator(analyzerParams);
                    analyzer.run();

                } // end for
            } // end if
        } finally {
            // Released in finally so that a failed pass does not block later runs.
            lock.unlock();
        }
    }
}
