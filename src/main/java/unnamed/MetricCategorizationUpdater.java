/*
 * Re-tags records in a metric index over a recent date window: records matched by a categorization
 * terms filter, a date range and the given sites get their categorization set, plus each extra
 * field. run() turns the domain entries into host names, builds the query and a matching update
 * script, sends an asynchronous update-by-query and blocks on a future that the response listener
 * completes. Outcome, response and any exception go into one UpdateResults object, which the
 * optional consumer receives only when the update succeeded. The Builder supplies connection
 * defaults, a look-back window from a system property, and trims a trailing slash from the index
 * name.
 */
package unnamed;

import com.wc.reporter.metric.client.CancellableActionInterface;
import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;
import com.wc.reporter.metric.client.queries.MetricUpdateRequestBuilder;
import com.wc.reporter.metric.client.queries.scripts.PainlessInlineUpdateScript;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.elasticsearch.index.reindex.BulkByScrollResponse;
import unnamed.ErrorReporter.EventSeverity;

public class MetricCategorizationUpdater implements Runnable {

    private static final String SOURCE_NAME = "MetricCategorizationUpdater";

    private final MetricServerConfiguration metricConfig;
    private final BiFunction<Integer, String, Void> progressCallback;
    /**
     * How far back the update reaches; run truncates the resulting start to midnight in the
     * configured zone.
     */
    private final Duration indexWindow;
    private final ZoneId zone;
    private final boolean useDomainAndReferer;
    private final Map<String, String> extraTerms;
    private final Set<String> domains;
    /**
     * When present, receives progress reports and may cancel the pending update through the
     * handler installed in run.
     */
    private final Optional<CancellationToken> cancellation;

    /**
     * Mutable holder filled partly by the constructor and partly during run; consumers read it
     * only through the getters.
     */
    public static final class UpdateResults {
        private MetricServerConfiguration config;
        private ZonedDateTime start;
        private ZonedDateTime stop;
        private Set<String> domains;
        private Map<String, String> fields;
        private boolean success;
        private boolean cancelled;
        private BulkByScrollResponse response;
        private Exception exception;

        public boolean isSuccess() {
            return success;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public BulkByScrollResponse getResponse() {
            return response;
        }

        public Exception getException() {
            return exception;
        }

        public MetricServerConfiguration getConfig() {
            return config;
        }

        public ZonedDateTime getStart() {
            return start;
        }

        public ZonedDateTime getStop() {
            return stop;
        }

        public Set<String> getDomains() {
            return domains;
        }

        public Map<String, String> getFields() {
            return fields;
        }

        @Override
        public String toString() {
            return "UpdateResults{" +
                    "fields=" + fields +
                    ", start=" + start +
                    ", stop=" + stop +
                    ", domains=" + domains +
                    ", success=" + success +
                    ", cancelled=" + cancelled +
                    ", response=" + response +
                    ", exception=" + exception +
                    '}';
        }
    }

    /**
     * A single instance per updater; the consumer receives this same object, not a copy.
     */
    private final UpdateResults results = new UpdateResults();
    private final Optional<Consumer<UpdateResults>> resultConsumer;


    public MetricCategorizationUpdater(MetricServerConfiguration metricConfig, Duration indexWindow, ZoneId zone,
                                       boolean useDomainAndReferer, Map<String, String> extraTerms, Set<String> domains,
                                       Optional<CancellationToken> cancellation, Consumer<UpdateResults> consumer) {
        this.metricConfig = metricConfig;
        this.indexWindow = indexWindow;
        this.zone = zone;
        this.useDomainAndReferer = useDomainAndReferer;
        this.extraTerms = extraTerms;
        this.domains = domains;
        this.cancellation = cancellation;
        // With no token the callback is a no-op, so run can report progress unconditionally.
        if (cancellation.isPresent()) {
            this.progressCallback = (percent, message) -> {
                cancellation.get().reportProgress(percent, message);
                return null;
            };
        } else {
            this.progressCallback = (percent, message) -> {
                return null;
            };
        } // end if
        // A null consumer becomes empty, and a successful run then simply reports nothing.
        this.resultConsumer = Optional.ofNullable(consumer);
        // Domains and fields are stored by reference, so the results show the exact collections
        // the updater was built with.
        results.config = metricConfig;
        results.domains = domains;
        results.fields = extraTerms;
    }

    @Override
    public void run() {
        final String methodName = "run";
        final ZonedDateTime now = ZonedDateTime.now(zone);
        // Start is the window subtracted from now, truncated to the start of that day: with 14
        // days and now at 15:30, start is 14 days earlier at 00:00 in the same zone, and stop is
        // now.
        final ZonedDateTime start = now.minus(indexWindow).truncatedTo(ChronoUnit.DAYS);
        results.start = start;
        results.stop = now;
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(SOURCE_NAME, methodName, String.format("Checking index %s for \"%s\" going back from %s to %s", metricConfig.getIndex(), extraTerms, start, now));
        }

        progressCallback.apply(1, "Creating connection");
        // Both timeouts are 600000 ms, that is ten minutes, to allow for a long update-by-query.
        ReportClient client = ReportClient.builder().addMasterMetric(metricConfig.getServer(), metricConfig.getPort(), "http")
                .setTimeout(600000)
                .setConnectTimeout(600000)
                .build();

        // Any Throwable from here on is logged and swallowed; the finally block always closes the
        // client and reports 100 percent.
        try {
            progressCallback.apply(5, "Sanitizing entries");
            List<String> hosts = new ArrayList<>();
            for (String domain : domains) {
                if (domain.startsWith("http://") || domain.startsWith("https://")) {
                    try {
                        hosts.add(new URL(domain).getHost());
                    } catch (MalformedURLException e) {
                        System.err.println(String.format("ERROR: Invalid entry %s. %s", domain, e));
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(SOURCE_NAME, methodName, String.format("ERROR: Invalid entry %s. %s", domain, e));
                        } // end if
                        ErrorReporter.getInstance().reportFailure(SOURCE_NAME, EventSeverity.ERROR, String.format("ERROR: Invalid entry %s. %s", domain, e));
                    } // end try - catch
                } else if (domain.endsWith("/")) {
                    hosts.add(domain.substring(0, domain.length() - 1));
                } else if (domain.startsWith("*.")) {
                    hosts.add(domain.substring(2));
                } else {
                    hosts.add(domain);
                } // end if
            } // end for

            progressCallback.apply(26, "Building query");
            // The date range uses the same start and now that were stored in the results, so
            // consumers see the window that was actually queried.
            final MetricQueryBuilder queryBuilder = new MetricQueryBuilder().addTermsFilter("categorization", true, "Wavecrest", "Other").addDateRangeFilter(start, now);
            // Selects which domain filter the query uses for the same host list.
            if (useDomainAndReferer) {
                queryBuilder.addDomainAndRefererFilter(hosts, true);
            } else {
                queryBuilder.addDomainsFilter(hosts, true);
            } // end if
            // The script always sets categorization to the first of the two values used in the
            // terms filter above.
            final PainlessInlineUpdateScript.Builder scriptBuilder = PainlessInlineUpdateScript.newBuilder().updateField("categorization", "Wavecrest");
            // Each extra field is used both as a filter and as a value the script sets; from the
            // Builder the map is a TreeMap, so keys are applied in sorted order.
            extraTerms.entrySet().stream().forEachOrdered(entry -> {
                queryBuilder.addTermsFilter(entry.getKey(), false, entry.getValue());
                scriptBuilder.updateField(entry.getKey(), entry.getValue());
            });

            final MetricUpdateRequestBuilder requestBuilder = new MetricUpdateRequestBuilder(metricConfig.getIndex()).setQuery(queryBuilder).setUpdateScript(scriptBuilder.build());
            // Bridges the asynchronous callback to the blocking wait below, completing with the
            // success flag.
            final CompletableFuture<Boolean> future = new CompletableFuture<>();
            final CancellableActionInterface<BulkByScrollResponse> listener = new CancellableActionInterface<BulkByScrollResponse>() {
                @Override
                public void onResponse(BulkByScrollResponse response) {
                    if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(SOURCE_NAME, methodName, String.format("Response (%d): %s", response.getUpdated(), response));
                    } // end if
                    // Success needs both no timeout and no bulk failures; the response is stored
                    // either way so the update count can still be logged.
                    results.success = !response.isTimedOut() && response.getBulkFailures().isEmpty();
                    results.response = response;
                    future.complete(results.success);
                }

                @Override
                public void onFailure(Exception exception) {
                    if (AppLogger.getInstance().isErrorEnabled()) {
                        AppLogger.getInstance().error(SOURCE_NAME, methodName, String.format("ERROR: %s", exception));
                    } // end if
                    // A failed request leaves the response unset, which is why the debug log below
                    // checks it for null.
                    results.success = false;
                    results.exception = exception;
                    future.complete(false);
                }
            };
            if (cancellation.isPresent()) {
                // Cancellation marks the results as cancelled and cancels the pending request
                // through the listener.
                cancellation.get().setCancellationHandler(() -> {
                    if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().debug(SOURCE_NAME, methodName, String.format("Cancelling categorization update!"));
                    } // end if
                    results.cancelled = true;
                    listener.cancel();
                });
            } // end if
            client.performAsyncUpdate(requestBuilder.getRequest(), listener);

            try {
                // Blocks this thread until onResponse or onFailure completes the future.
                boolean result = future.get();
                if (AppLogger.getInstance().isDebugEnabled()) {
                    // A failed request may have no response
                    AppLogger.getInstance().debug(SOURCE_NAME, methodName, String.format("Result %s. Number of updated records %d", (result) ? "Success" : "Failed", results.getResponse() != null ? results.getResponse().getUpdated() : 0L));
                } // end if
                // The consumer only runs on success, so consumers reached from here can rely on
                // getResponse being set.
                if (result) {
                    resultConsumer.ifPresent(consumer -> consumer.accept(results));
                } // end if
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that get() cleared, so callers higher up can
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                } // end if
                results.exception = e;
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(SOURCE_NAME, methodName, String.format("ERROR: While waiting for updating of category and tag. %s", e));
                } // end if
            } finally {
                if (cancellation.isPresent()) {
                    // Clears the handler so that a later cancellation of the same token no longer
                    // touches this finished update.
                    cancellation.get().setCancellationHandler(null);
                } // end if
            } // end try - catch
        } catch (Throwable e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(SOURCE_NAME, methodName, String.format("ERROR: Unable to update metric server index %s data for %s. %s", metricConfig.getIndex(), extraTerms, e));
                AppLogger.getInstance().logStackTrace(SOURCE_NAME, methodName, e);
            } // end if
        } finally {
            // Close client
            try {
                // Progress 98 and 100 are reported even when the update failed or threw.
                progressCallback.apply(98, "Closing connection");
                client.close();
            } catch (IOException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(SOURCE_NAME, methodName, String.format("ERROR: While closing %s:%d. %s", metricConfig.getServer(), metricConfig.getPort(), e));
                } // end if
            } // end try - catch
            progressCallback.apply(100, null);
        } // end try - catch - finally
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int port = 9200;
        private String host = "127.0.0.1";
        private String index = "wc-*/";
        private BiFunction<Integer, String, Void> progressCallback;
        /**
         * Look-back in days comes from a system property defaulting to 14; a non-numeric value
         * throws NumberFormatException when the Builder is created.
         */
        private Duration duration = Duration.ofDays(Integer.parseInt(System.getProperty("wc.reporter.metric.backdateupdate.days", "14")));
        private ZoneId zone;
        private boolean useDomainAndReferer = false;
        /**
         * Sorted map and set: a repeated putField key replaces the earlier value, and duplicate
         * domains collapse.
         */
        private final Map<String, String> extraTerms = new TreeMap<>();
        private final Set<String> domains = new TreeSet<>();
        private Optional<CancellationToken> cancellation = Optional.empty();
        private Consumer<UpdateResults> resultConsumer;

        private Builder() {
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setIndex(String index) {
            this.index = index;
            return this;
        }

        /**
         * Copies index, server and port from an existing configuration, overriding any earlier
         * setIndex, setHost or setPort calls.
         */
        public Builder fromConfig(MetricServerConfiguration config) {
            this.index = config.getIndex();
            this.host = config.getServer();
            this.port = config.getPort();
            return this;
        }

        public Builder setDuration(Duration duration) {
            this.duration = duration;
            return this;
        }

        public Builder setZone(ZoneId zone) {
            this.zone = zone;
            return this;
        }

        public Builder setUseDomainAndReferer(boolean useDomainAndReferer) {
            this.useDomainAndReferer = useDomainAndReferer;
            return this;
        }

        public Builder putField(String key, String value) {
            this.extraTerms.put(key, value);
            return this;
        }

        public Builder addDomains(Collection<String> domains) {
            this.domains.addAll(domains);
            return this;
        }

        public Builder setCancellation(CancellationToken cancellation) {
            // Null clears the token, so no progress is reported and no cancellation handler is
            // installed.
            this.cancellation = Optional.ofNullable(cancellation);
            return this;
        }

        public Builder setResultConsumer(Consumer<UpdateResults> consumer) {
            this.resultConsumer = consumer;
            return this;
        }

        /**
         * Builds a fresh configuration; extraTerms and domains are handed over without copying, so
         * later builder calls also change an updater already built.
         */
        public MetricCategorizationUpdater build() {
            MetricServerConfiguration config = new MetricServerConfiguration();
            config.setIndex(index);
            if (index.endsWith("/")) {
                config.setIndex(index.substring(0, index.length() - 1));
            } else {
                config.setIndex(index);
            } // end if
            config.setPort(port);
            config.setServer(host);
            return new MetricCategorizationUpdater(config, duration, zone, useDomainAndReferer, extraTerms, domains, cancellation, resultConsumer);
        }
    }
}
