/*
 * Recomputes user sessions for a report index over the job's time window and writes them back onto
 * the event documents. run clears earlier session and visit-cause fields in the window, finds the
 * applications to analyze and hands each one to a fixed pool of virtual threads. Each task seeds a
 * fresh ApplicationSessionTracker with sessions already stored near the window, streams the
 * application's events into it in datetime order, filters the resulting sessions and writes them,
 * with the tracker's visit overrides, in one bulk update. The shared reportClient field must be
 * built by run before the other methods use it, and each run that gets past list control ends with
 * a health record.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wc.reporter.metric.client.CancellableActionInterface;
import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;
import com.wc.reporter.metric.client.queries.MetricUpdateRequestBuilder;
import com.wc.reporter.metric.client.queries.scripts.PainlessInlineUpdateScript;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;

import wc.config.data.health.HealthRecord;
import wc.reporter.metric.processors.ApplicationSessionTracker;

/**
 * This class is responsible for introspecting events in the report indices and update those events to mark where user sessions are located and
 * associate all the hits and event metadata to the session. These sessions are an aggregate of all the events that occurred from the first event to
 * the last event where the time difference between the events does not exceed the configured session inactivity time.
 *
 */
public class WebSessionMetricIndexPopulator implements Runnable {
  private static final String COMPONENT_NAME = "WebSessionMetricIndexPopulator";
  /**
   * Supplies the connection settings, time window, tracked domains and configuration, plus an
   * optional session used for progress, cancellation and cancel handlers; run refreshes it once in
   * its finally block.
   */
  private final SessionTrackerState jobConfig;
  /**
   * Not final: run builds it at the start and closes it at the end. The other methods read the
   * field directly, except listApplications, which goes through getClient.
   */
  private ReportClient reportClient;
  /**
   * Converts the session maps found in search hits into session objects and serializes sessions
   * back to JSON; it is built with the zone of the job's start time.
   */
  @SuppressWarnings("PMD.SingularField")
  private final ObjectMapper mapper;
  /**
   * Takes a percentage and a message; the returned value is always null and is ignored by every
   * caller.
   */
  private final BiFunction<Integer, String, Void> progressReporter;
  /**
   * Polled between steps and after each page of hits; without a session it always returns false.
   */
  private final Supplier<Boolean> cancellationCheck;
  /**
   * Created here and shut down in run after every application task has been submitted.
   */
  private final ExecutorService executor;
  /**
   * Incremented when a task starts and decremented when it ends, so it holds the number of tasks
   * running at that moment.
   */
  private final AtomicLong activeThreads = new AtomicLong(0);
  /**
   * Peak of activeThreads over the run, reported once the pool has terminated.
   */
  private final AtomicLong maxThreads = new AtomicLong(0);

  /**
   * Constructs an instance of the populator.
   *
   * @param jobConfig Provides access to the configuration information and tracks state information during the course of this job.
   */
  public WebSessionMetricIndexPopulator(final SessionTrackerState jobConfig) {
    this.jobConfig = jobConfig;
    // The pool size comes from the configured number of threads and caps how many applications are
    // analyzed at once; e.g. with 4 threads and 10 applications, six tasks wait in the queue until
    // others finish.
    this.executor = Executors.newFixedThreadPool(jobConfig.getConfiguration().getNumberOfThreads(), Thread.ofVirtual().factory());
    this.mapper = MapperFactory.createMapper(this.jobConfig.getStartTime().getZone());
    // The choice is fixed at construction: with a session, progress and cancellation go to it;
    // without one, progress is only logged at info level and the job can't be cancelled.
    if (this.jobConfig.getSession().isPresent()) {
      this.progressReporter = (percentage, message) -> {
        this.jobConfig.getSession().get().reportProgress(percentage, message);
        return null;
      };
      this.cancellationCheck = () -> this.jobConfig.getSession().get().isCancelled();
    } else {
      this.progressReporter = (percentage, message) -> {
        if (AppLogger.getInstance().isInfoEnabled()) {
          AppLogger.getInstance().info(COMPONENT_NAME, "jobProgress", String.format("%d%% - %s", percentage, message));
        }
        return null;
      };
      this.cancellationCheck = () -> false;
    }
  }

  /**
   * Creates a report client if one has not yet been initialized, otherwise, returns the previously initialized report client.
   *
   * @return Returns an instance of a report client.
   * @throws IOException Thrown if an error occurs while creating the client.
   */
  @SuppressWarnings("deprecation")
  private ReportClient getClient() throws IOException {
    // Built only when the field is still null. Since run assigns the field first, this normally
    // returns run's client, which also has a connect timeout set.
    if (reportClient == null) {
      // @formatter:off
      reportClient = ReportClient
          .builder()
          .addMasterMetric(
              this.jobConfig.getConnectionSettings().getServer(),
              this.jobConfig.getConnectionSettings().getPort(),
              "http"
          )
          .setTimeout(600000)
          .build();
      // @formatter:on
    }
    return this.reportClient;
  }

  /**
   * <p>
   * This method will extract currently active sessions for the specified application (most likely incomplete sessions) and add them to the specified
   * tracker.
   * </p>
   *
   * @param appSite The name of the application for which to collect sessions.
   * @param tracker The tracker instance to populate with partial sessions.
   * @throws IOException           Thrown if an error occurs during processing.
   */
  @SuppressWarnings("deprecation")
  private void collectActiveSessions(final String appSite, final ApplicationSessionTracker tracker)
      throws IOException {
    final String methodName = "getActiveSessions";
    if (AppLogger.getInstance().isDebugEnabled()) {
      AppLogger.getInstance().debug(COMPONENT_NAME, methodName, String.format("Checking for active %s sessions for %s", appSite, this.jobConfig.getStartTime()));
    }
    // Searches the configured index for this application's documents that already carry a session
    // whose stop time lies between the job start minus the inactivity period and the job end; e.g.
    // with a 30 minute inactivity and a 10:00 start, stops from 09:30 onward match.
    final SearchRequest request = new SearchRequest(this.jobConfig.getConnectionSettings().getIndex());
    // @formatter:off
    final MetricQueryBuilder builder = new MetricQueryBuilder()
        .addTermsFilter("appsite", true, appSite)
        .addDateRangeFilter(
            "session.stop",
            this.jobConfig.getStartTime().minusMinutes(
                this.jobConfig.getConfiguration().getSessionInactivityInMinutes()
            ),
            this.jobConfig.getEndTime()
        )
        .fieldExists("session", true)
    ;
    // @formatter:on
    request.source(
        SearchSourceBuilder
            .searchSource()
            .query(builder.build())
            .fetchSource(new String[]{"datetime", "user", "appsite", "session.start", "session.stop", "session.duration", "session.hits"},
                         null)
            .timeout(TimeValue.timeValueMinutes(1))
            .size(1000)
    );

    // Point-in-time search in pages of 1000 hits, fetching only the user, time and session fields;
    // accept is called once per page.
    this.reportClient.performPitSearch(request, new IAuditSearchResponseParser() {
      // No setup or teardown is needed, since all work happens per page in accept.
      @Override
      public void start() {
      }

      @Override
      public boolean accept(final SearchHit[] hits) {
        for (int i = 0, n = hits.length; i < n; i++) {
          final Map<String, Object> result = hits[i].getSourceAsMap();
          // The stored session object becomes a tracker session. User, app, doc id and index are
          // then set from the hit itself, so a later update targets the same document.
          final ApplicationSessionTracker.ApplicationSession session = WebSessionMetricIndexPopulator.this.mapper.convertValue(result.get("session"),
                                                                                                                                   ApplicationSessionTracker.ApplicationSession.class);
          /*
           * Sessions that end after the start of this job are clipped to the start time of this job and counted as a single hit.
           */
          if (session.getStop().isAfter(WebSessionMetricIndexPopulator.this.jobConfig.getStartTime())) {
            session.setStop(WebSessionMetricIndexPopulator.this.jobConfig.getStartTime());
            session.setNumberOfHits(1);
          }
          session.setUser(result.get("user").toString());
          session.setApp(appSite);
          session.setDocId(hits[i].getId());
          session.setIndex(hits[i].getIndex());
          if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(COMPONENT_NAME, methodName, String.format("Found potential active session: %s", session));
          }
          // The tracker receives these partial sessions before extractSessions runs the main event
          // search into it.
          tracker.addSession(session);
        }
        // Returning false stops the paging, so a cancellation takes effect after the current page.
        return !WebSessionMetricIndexPopulator.this.cancellationCheck.get();
      }

      @Override
      public void stop() {
      }
    });
  }

  /**
   * <p>
   * Builds the base query that selects the records from the report index between the reference start/end dates. This query will exclude all users,
   * categories and domains specified in the configuration.
   * </p>
   *
   * @return Returns the query for the base search request.
   */
  private MetricQueryBuilder buildBaseQuery() {
    // @formatter:off
    return new MetricQueryBuilder()
        .addUserFilter(
            false,
            this.jobConfig.getConfiguration().getExcludedUsers().toArray(new String[0]))
        .addTermsFilter(
            "category",
            false,
            this.jobConfig.getConfiguration().getExcludedCategories().toArray(new String[0])
        )
        .addTermsFilter(
            "domain.keyword",
            false,
            this.jobConfig.getConfiguration().getExcludedDomains().toArray(new String[0])
        )
        .addDateRangeFilter(this.jobConfig.getStartTime(), this.jobConfig.getEndTime())
    ;
    // @formatter:on
  }

  /**
   * @return A collection of distinct application sites, either from the configuration or from the report index.
   * @throws IOException Thrown if an error occurs while querying for applications.
   */
  @SuppressWarnings("deprecation")
  private List<String> listApplications() throws IOException {
    // Filled either directly from the tracked domains or by the aggregation callback below.
    final List<String> applications = new ArrayList<>();

    // A non-empty tracked-domain list replaces discovery, and no search is made in that case.
    if (!this.jobConfig.getTrackedDomains().isEmpty()) {
      if (AppLogger.getInstance().isInfoEnabled()) {
        AppLogger.getInstance()
            .info(COMPONENT_NAME,
               "getDistinctApplications",
               String.format("Using configuration applications %s", this.jobConfig.getTrackedDomains()));
      }
      applications.addAll(this.jobConfig.getTrackedDomains());
    } else {
      // Size 0 returns no hits, only a terms aggregation over appsite, so at most 10000 distinct
      // applications come back, taken from events that pass the base query's exclusions and date
      // range.
      final SearchRequest request = new SearchRequest(this.jobConfig.getConnectionSettings().getIndex());
      final MetricQueryBuilder builder = buildBaseQuery();
      request.source(
          SearchSourceBuilder.searchSource().query(builder.build()).size(0).aggregation(
              AggregationBuilders.terms("agg_apps").field("appsite").size(10000)
          )
      );

      // The only caller of getClient; the callback appends each bucket key to applications.
      getClient().performSearch(request, result -> {
        // With no aggregations in the response the list stays empty, and run then submits no
        // tasks.
        if (result.getAggregations() != null) {
          // The cast assumes the only aggregation is the agg_apps string terms aggregation
          // requested above.
          result.getAggregations().asList().stream().forEach(aggregation -> {
            ((ParsedStringTerms) aggregation).getBuckets().stream().forEach(
                bucket -> applications.add(bucket.getKeyAsString()));
          });
        }
      });
    } // else
    return applications;
  }

  /**
   * <p>
   * This method will pull in the events of an application and process those events through the application session tracker. At the conclusion of
   * the search, the events of the found sessions and the visit overrides are updated in a single bulk request.
   * </p>
   *
   * @param application The name of the application for which to extract sessions.
   * @return The number of updated events, not counting the visit overrides.
   * @throws IOException Thrown if an error occurs while searching for sessions.
   */
  @SuppressWarnings({"PMD.CognitiveComplexity", "deprecation"})
  private int extractSessions(final String application)
      throws IOException {
    final String methodName = "extractSessions";
    if (AppLogger.getInstance().isDebugEnabled()) {
      AppLogger.getInstance().debug(COMPONENT_NAME, methodName, String.format("Checking for sessions for %s", application));
    }
    // A new tracker per call, so concurrent application tasks share no tracker state.
    final ApplicationSessionTracker tracker = new ApplicationSessionTracker(application, this.jobConfig);

    // Try to extract any partial sessions that started before this run
    collectActiveSessions(application, tracker);

    // Main search: the base query narrowed to this application, fetching only the fields the
    // tracker needs, sorted by datetime in pages of 2000.
    final SearchRequest request = new SearchRequest(this.jobConfig.getConnectionSettings().getIndex());
    // @formatter:off
    final MetricQueryBuilder builder = buildBaseQuery()
        .addTermsFilter("appsite", true, application)
    ;
      // When a known browser is required, only events whose useragent.keyword equals one of the
      // listed values are kept.
      if (this.jobConfig.getConfiguration().isKnownBrowserRequired()) {
        builder.addTermsFilter("useragent.keyword", true, "Microsoft Edge", "Safari", "Internet Explorer", "Mozilla", "Opera", "Chrome", "Firefox");
      }
    // @formatter:on
    request.source(
        SearchSourceBuilder
            .searchSource()
            .query(builder.build())
            .fetchSource(
                new String[]{
                    "datetime", "user", "appsite", "url", "domain", "contenttype", "supplementalcategory", "visit"
                }, null
            )
            .sort("datetime")
            .size(2000)
    );

    // Gathers session updates and visit overrides so that both are sent in one request at the end.
    final BulkRequest bulkRequest = new BulkRequest();
    // Cancellation is checked before and after the main search, returning 0 without writing
    // anything.
    if (this.cancellationCheck.get()) {
      return 0;
    }
    // The tracker itself is the page parser, so every matching event is fed to it in datetime
    // order; its sessions and visit overrides are read after this call returns.
    this.reportClient.performPitSearch(request, tracker);

    // Limits for the filters below. A session is kept only if its app is not "none", it lasts more
    // than the minimum or stopped less than the minimum before the window end, it lasts under the
    // maximum in whole hours, and it has more hits than the minimum. E.g. with a 5 minute minimum
    // and an 18:00 end, a 3 minute session stopping at 17:57 is kept but one stopping at 17:00 is
    // dropped; with a 12 hour maximum, 11h59m counts as 11 and is kept.
    final int minimumSessionDurationInMinutes = this.jobConfig.getConfiguration().getMinimumSessionDurationInMinutes();
    final int maximumSessionDurationInHours = this.jobConfig.getConfiguration().getMaximumSessionDurationInHours();
    final ZonedDateTime endTime = this.jobConfig.getEndTime();
    if (this.cancellationCheck.get()) {
      return 0;
    }
    tracker
        .getSessionsByUser()
        .values()
        .stream()
        .flatMap(sessions -> sessions.stream())
        .filter(session -> !"none".equalsIgnoreCase(session.getApp()))
        .filter(session -> session.getDuration().toMinutes() > minimumSessionDurationInMinutes || Duration
                                                                                                     .between(
                                                                                                         session.getStop(),
                                                                                                         endTime
                                                                                                     )
                                                                                                     .toMinutes()
                                                                                                 < minimumSessionDurationInMinutes)
        .filter(session -> session.getDuration().toHours() < maximumSessionDurationInHours)
        .filter(session -> session.getNumberOfHits() > this.jobConfig.getConfiguration().getMinimumNumberOfHitsInSession())
        .forEach(session -> {
          if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(COMPONENT_NAME, methodName, String.format("Found session: %s", session));
          }
          try {
            // Each kept session sets visit to true and replaces the session object on the document
            // named by the session's index and doc id.
            bulkRequest.add(
                new org.elasticsearch.action.update.UpdateRequest(session.getIndex(), session.getDocId()).doc(
                    String.format("{\"visit\":true,\"session\":%s}", this.mapper.writeValueAsString(session)),
                    XContentType.JSON
                )
            );
          } catch (final JsonProcessingException e) {
            // A session that can't be serialized is logged and left out; the others still go into
            // the bulk request.
            if (AppLogger.getInstance().isErrorEnabled()) {
              AppLogger.getInstance().error(COMPONENT_NAME, methodName, String.format("ERROR: Unable to serialize session %s. %s", session, e));
            }
          }
        });

    // Mark the overridden events as non-visits together with their cause.
    final int numberOfOverrides = tracker.getVisitOverrides().size();
    if (AppLogger.getInstance().isDebugEnabled()) {
      AppLogger.getInstance().debug(COMPONENT_NAME, methodName, String.format("Application (%s) found %d visit overrides.", application, numberOfOverrides));
    }
    // Each override sets visit to false and stores its reason in vcause, the field that
    // resetVisitCauseData later clears.
    tracker.getVisitOverrides().stream().forEach(visitOverride -> {
      if (AppLogger.getInstance().isDebugEnabled()) {
        AppLogger.getInstance().debug(COMPONENT_NAME, methodName, String.format("Visit override: %s", visitOverride));
      }
      bulkRequest.add(
          new org.elasticsearch.action.update.UpdateRequest(visitOverride.getIndex(), visitOverride.getRecordId()).doc(
              "{\"visit\":false,\"vcause\":\"" + visitOverride.getReason() + "\"}", XContentType.JSON
          )
      );
    });


    // Nothing is sent when there are no actions or the job was cancelled, and 0 is returned.
    if (bulkRequest.numberOfActions() > 0) {
      if (!this.cancellationCheck.get()) {
        // IMMEDIATE refresh makes the updates visible to searches as soon as the bulk call
        // returns.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        final BulkResponse response = reportClient.performBulkInsert(bulkRequest);
        // The response summary is logged at warning level even when there are no failures.
        if (AppLogger.getInstance().isWarningEnabled()) {
          AppLogger.getInstance().warning(
              COMPONENT_NAME,
              methodName,
              String.format("Response: failure message:%s\n\ttime: %s\n\tStatus: %s",
                            response.hasFailures() ? response.buildFailureMessage() : "none",
                            response.getTook(),
                            response.status())
          );
        }
        // The bulk response holds one item per action, so overrides are subtracted to count only
        // sessions; e.g. 7 sessions and 3 overrides give 10 items and a result of 7.
        return response.getItems().length - numberOfOverrides;
      }
    }
    return 0;
  }

  /**
   * This method performs a set of updates to reset any session data to null.
   *
   * @return Returns a flag indicating if the reset operation completed successfully.
   */
  private boolean resetSessionData() {
    // Matches documents in the job window that have a session field, narrowed to the tracked
    // appsites when any are configured; the update script sets session to null on each.
    final MetricQueryBuilder queryBuilder = new MetricQueryBuilder()
        .addDateRangeFilter(this.jobConfig.getStartTime(), this.jobConfig.getEndTime())
        .fieldExists("session", true);
    if (!this.jobConfig.getTrackedDomains().isEmpty()) {
      queryBuilder.addAppsiteFilter(this.jobConfig.getTrackedDomains(), true);
    }
    // @formatter:off
    final MetricUpdateRequestBuilder updateBuilder = new MetricUpdateRequestBuilder(this.jobConfig.getConnectionSettings().getIndex())
        .setQuery(queryBuilder)
        .setUpdateScript(PainlessInlineUpdateScript.newBuilder()
                         .updateField("session", null)
                         .build())
    ;
    // @formatter:on
    final CompletableFuture<Boolean> future = new CompletableFuture<>();
    // The callbacks only complete the future, true on response and false on failure; the calling
    // thread waits on it below.
    CancellableActionInterface<BulkByScrollResponse> action =
        new CancellableActionInterface<>() {
          @Override
          public void onResponse(final BulkByScrollResponse response) {
            if (AppLogger.getInstance().isDebugEnabled()) {
              AppLogger.getInstance().debug(COMPONENT_NAME, "resetSessionData", String.format("Response (%d): %s", response.getUpdated(), response));
            }
            future.complete(true);
          }

          @Override
          public void onFailure(final Exception e) {
            if (AppLogger.getInstance().isErrorEnabled()) AppLogger.getInstance().error(COMPONENT_NAME, "resetSessionData", String.format("ERROR: %s", e));
            future.complete(false);
          }
        };
    // @formatter:off
    this.jobConfig.getSession().ifPresent(
            cancellationToken -> cancellationToken.setCancellationHandler(
                () -> {
                  // While the update runs, cancelling the job cancels this action; the finally
                  // block removes the handler again so a later cancel doesn't reach a finished
                  // action.
                  if (AppLogger.getInstance().isInfoEnabled()) {
                    AppLogger.getInstance().info(COMPONENT_NAME, "resetSessionData", String.format("Cancelling session reset!"));
                  }
                  action.cancel();
                }
            )
    );
    // @formatter:on

    this.reportClient.performAsyncUpdate(updateBuilder.getRequest(), action);
    // Blocks until a callback completes the future; an interrupt or execution error is logged and
    // falls through to return false.
    try {
      return future.get();
    } catch (InterruptedException | ExecutionException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(COMPONENT_NAME, "resetSessionData", String.format("ERROR: While waiting for clearing of session data. %s", e));
      }
    } finally {
      this.jobConfig.getSession().ifPresent(cancellationToken -> cancellationToken.setCancellationHandler(null));
    }
    return false;
  }


  /**
   * This method performs a set of updates to reset any visit cause data to null and mark the affected events as visits again.
   *
   * @return Returns a flag indicating if the reset operation completed successfully.
   */
  private boolean resetVisitCauseData() {
    // Same pattern as resetSessionData, but selects documents with vcause and both clears vcause
    // and sets visit back to true, undoing the overrides written by extractSessions.
    final MetricQueryBuilder queryBuilder = new MetricQueryBuilder()
        .addDateRangeFilter(this.jobConfig.getStartTime(), this.jobConfig.getEndTime())
        .fieldExists("vcause", true);
    if (!this.jobConfig.getTrackedDomains().isEmpty()) {
      queryBuilder.addAppsiteFilter(this.jobConfig.getTrackedDomains(), true);
    }
    // @formatter:off
    final MetricUpdateRequestBuilder updateBuilder = new MetricUpdateRequestBuilder(this.jobConfig.getConnectionSettings().getIndex())
        .setQuery(queryBuilder)
        .setUpdateScript(PainlessInlineUpdateScript.newBuilder()
                         .updateField("vcause", null).updateField("visit", true)
                         .build()
        )
    ;
    // @formatter:on
    final CompletableFuture<Boolean> future = new CompletableFuture<>();
    // As in resetSessionData, the callbacks only complete the future that this thread waits on.
    CancellableActionInterface<BulkByScrollResponse> action =
        new CancellableActionInterface<>() {
          @Override
          public void onResponse(final BulkByScrollResponse response) {
            if (AppLogger.getInstance().isDebugEnabled()) {
              AppLogger.getInstance().debug(COMPONENT_NAME, "resetVisitCauseData", String.format("Response (%d): %s", response.getUpdated(), response));
            }
            future.complete(true);
          }

          @Override
          public void onFailure(final Exception e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
              AppLogger.getInstance().error(COMPONENT_NAME, "resetVisitCauseData", String.format("ERROR: %s", e));
            }
            future.complete(false);
          }
        };
    // @formatter:off
    this.jobConfig.getSession()
        .ifPresent(
            cancellationToken -> cancellationToken
                .setCancellationHandler(
                    () -> {
                      // Active only while this update runs; cleared in the finally block below.
                      if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(COMPONENT_NAME, "resetVisitCauseData", String.format("Cancelling visit cause reset!"));
                      }
                      action.cancel();
                    }
                )
        )
    ;
    // @formatter:on

    this.reportClient.performAsyncUpdate(updateBuilder.getRequest(), action);
    // Any interrupt or execution error ends as false after being logged.
    try {
      return future.get();
    } catch (InterruptedException | ExecutionException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(COMPONENT_NAME, "resetSessionData", String.format("ERROR: While waiting for clearing of visit cause data. %s", e));
      }
    } finally {
      this.jobConfig.getSession().ifPresent(cancellationToken -> cancellationToken.setCancellationHandler(null));
    }
    return false;
  }

  /**
   * Runs the whole job on the calling thread, which waits for every application task. Except when
   * list control disables the job, it ends by refreshing the job state, closing the client and
   * reporting 100%, whatever path was taken.
   */
  @SuppressWarnings({"PMD.CognitiveComplexity", "PMD.NcssCount", "PMD.AvoidCatchingThrowable"})
  @Override
  public void run() {
    final String methodName = "run";
    // When list control disables this run, the job only reports and returns; no client is created
    // and the finally block below is never reached.
    if (!this.jobConfig.isNewListVersion()) {
      if (AppLogger.getInstance().isInfoEnabled()) {
        AppLogger.getInstance().info(COMPONENT_NAME, methodName,
                        String.format("Session Analysis disabled from list control. Do not run."));
      }
      ErrorReporter.getInstance().report(COMPONENT_NAME, ErrorReporter.EventSeverity.DEFAULT,
                          String.format("Session Analysis disabled from list control. Do not run."));
      this.progressReporter.apply(100, "Nothing to do.");
      return;
    }
    if (AppLogger.getInstance().isInfoEnabled()) {
      AppLogger.getInstance()
               .info(COMPONENT_NAME, methodName,
                  String.format("Checking index %s for %s sessions between %s and %s",
                                this.jobConfig.getConnectionSettings().getIndex(),
                                this.jobConfig.getTrackedDomains().isEmpty() ? "all" : this.jobConfig.getTrackedDomains(),
                                this.jobConfig.getStartTime(), this.jobConfig.getEndTime()));
    }

    // Start of the elapsed time recorded in every health record below.
    final Instant startedAt = Instant.now();

    // Sorted like a tree map, and safe when several application tasks record failures at once.
    final Map<String, String> errors = new ConcurrentSkipListMap<>();
    this.progressReporter.apply(1, "Creating connection");

    // @formatter:off
    this.reportClient = ReportClient
        .builder()
        .addMasterMetric(
            this.jobConfig.getConnectionSettings().getServer(),
            this.jobConfig.getConnectionSettings().getPort(),
            "http"
        )
        .setTimeout(600000)
        .setConnectTimeout(600000)
        .build();
    // @formatter:on

    try {
      // Creates the sessions path and any missing parents; an existing directory is not an error.
      this.progressReporter.apply(2, "Creating required directories");
      // This will create all the directories if they have not already been created
      Files.createDirectories(Paths.get(this.jobConfig.getSessionsPath()));

      this.progressReporter.apply(3, "Resetting existing session data");
      // The && short-circuits: visit causes are reset only after sessions were reset successfully.
      // If either fails, no application is analyzed and an ERROR health record is written.
      if (resetSessionData() && resetVisitCauseData()) {
        this.progressReporter.apply(5, "Identifying applications");
        final List<String> applications = listApplications();
        final int totalAppCount = applications.size();
        // Shared across tasks: sessionCount sums each extractSessions result, while
        // currentAppCount drives the progress value.
        final AtomicLong sessionCount = new AtomicLong(0);
        final AtomicInteger currentAppCount = new AtomicInteger(1);
        this.progressReporter.apply(10, "Starting app analyzers");
        // Each application becomes one executor task; submission returns at once, and the waiting
        // happens at shutdown below.
        applications.stream().forEach(application -> {
          executor.execute(() -> {
            // Records the peak number of tasks running at the same time.
            this.maxThreads.accumulateAndGet(activeThreads.incrementAndGet(), Math::max);
            // Progress runs from 10 to 90 across the applications. The counter starts at 1, and
            // the division is integer division. With 4 applications, the tasks report 30, 50, 70
            // and 90 in the order they start.
            progressReporter.apply(10 + currentAppCount.getAndIncrement() * 80 / totalAppCount,
                                   "Analyzing " + application);
            try {
              // A task that starts after cancellation skips the extraction but has already
              // reported its progress.
              if (!cancellationCheck.get()) {
                sessionCount.addAndGet(extractSessions(application));
              }
            } catch (IOException | RuntimeException e) {
              // A failure in one application, also a hit without a user, is recorded under its
              // name, and the other applications continue.
              errors.put(application, String.format("ERROR: Exception while importing %s. %s", application, e));
              if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(COMPONENT_NAME, "run", String.format("ERROR: Exception while importing %s. %s", application, e));
                AppLogger.getInstance().logThrowable(COMPONENT_NAME, "run", e);
              }
              ErrorReporter.getInstance().reportError(COMPONENT_NAME, ErrorReporter.EventSeverity.DEFAULT,
                                  String.format("ERROR: Exception while importing %s. %s", application, e));
            }
            // Reached after the task body, whether it succeeded or a caught exception was
            // recorded.
            activeThreads.decrementAndGet();
          });
        });
        try {
          // shutdown accepts no new tasks and awaitTermination waits up to one day for the queued
          // ones; the time spent and the peak concurrency are then reported.
          final Instant timeStartedShutdown = Instant.now();
          executor.shutdown();
          executor.awaitTermination(1, TimeUnit.DAYS);
          ErrorReporter.getInstance().report(COMPONENT_NAME, ErrorReporter.EventSeverity.DEFAULT,
                              String.format("Time to complete active threads: %s. Max Threads: %d",
                                            Duration.between(timeStartedShutdown, Instant.now()),
                                            this.maxThreads.get()));
        } catch (InterruptedException e) {
          ErrorReporter.getInstance().reportError(COMPONENT_NAME, ErrorReporter.EventSeverity.DEFAULT,
                              String.format("ERROR: While waiting for active threads to shutdown. %s", e));
          // An interrupted wait is stored under a fixed key, which makes the health status
          // WARNING.
          errors.put("_SHUTDOWN", String.format("ERROR: While waiting for active threads to shutdown. %s", e));
        }

        // Cancellation is checked again after all tasks finish; when set, updates already written
        // by completed applications are undone in the else branch.
        if (!this.cancellationCheck.get()) {
          this.progressReporter.apply(95, "Finishing up");
          if (AppLogger.getInstance().isInfoEnabled())
            AppLogger.getInstance().info(COMPONENT_NAME, methodName, String.format("Total number of sessions: %d", sessionCount.get()));

          // Status is OK with no errors and WARNING otherwise; the message gives the session count
          // or all recorded errors, and the details keep both with the elapsed time.
          final HealthRecord healthRecord = HealthRecord
              .newBuilder()
              .setName("Session Analyzer")
              .setType("session analyzer")
              .setStatus(errors.isEmpty() ? HealthRecord.Status.OK : HealthRecord.Status.WARNING)
              .setMessage(
                  errors.isEmpty() ? String.format("Session analysis %s completed in %s. %d sessions created",
                                                   this.jobConfig.getTrackedDomains(),
                                                   Duration.between(startedAt, Instant.now()),
                                                   sessionCount.get())
                      : String.format("There were %d errors during session analysis %s.\n%s",
                                      errors.size(),
                                      this.jobConfig.getTrackedDomains(),
                                      errors)
              )
              .setDetails(new SessionAnalysisResult(this.jobConfig.getTrackedDomains(),
                                           sessionCount.get(),
                                           null,
                                           errors,
                                           Duration.between(startedAt, Instant.now())
              ))
              .build();
          MetricServerConfig.instance().addHealthRecord(healthRecord);

        } else {
          // The run was cancelled after the reset step, so the incomplete session information is reverted.
          progressReporter.apply(90, "Reverting session data");
          // Both resets run again over the same window; their results are not checked, and the
          // record reports zero sessions.
          resetSessionData();
          progressReporter.apply(95, "Reverting session visit data");
          resetVisitCauseData();
          progressReporter.apply(97, "Logging action");
          final HealthRecord healthRecord = HealthRecord
              .newBuilder()
              .setName("Session Analyzer")
              .setType("session analyzer")
              .setStatus(HealthRecord.Status.OK)
              .setMessage(String.format("Session Analyzer Task Cancelled."))
              .setDetails(new SessionAnalysisResult(this.jobConfig.getTrackedDomains(),
                                           0,
                                           null,
                                           errors,
                                           Duration.between(startedAt, Instant.now())
              ))
              .build();
          MetricServerConfig.instance().addHealthRecord(healthRecord);
        }

      } else {
        // Reached when either reset returned false.
        final HealthRecord healthRecord = HealthRecord
            .newBuilder()
            .setName("Session Analyzer")
            .setType("session analyzer")
            .setStatus(HealthRecord.Status.ERROR)
            .setMessage(String.format("ERROR: Unable to reset session information."))
            .setDetails(new SessionAnalysisResult(this.jobConfig.getTrackedDomains(),
                                         0,
                                         null,
                                         errors,
                                         Duration.between(startedAt, Instant.now())
            ))
            .build();
        MetricServerConfig.instance().addHealthRecord(healthRecord);
      }
    } catch (
        final Throwable e) { // Any failure, including errors, is recorded as an error health record.
      // Catches Throwable, so failures from directory creation, application listing or health
      // record building all end here as an ERROR record that carries the exception.
      final String errorMessage = String.format("ERROR: Unable to populate session data for %s. %s",
                                                this.jobConfig.getConnectionSettings().getIndex(), e);
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(COMPONENT_NAME, "run", errorMessage);
        AppLogger.getInstance().logThrowable(COMPONENT_NAME, "run", e);
      }
      final HealthRecord healthRecord = HealthRecord
          .newBuilder()
          .setName("Session Analyzer")
          .setType("session analyzer")
          .setStatus(HealthRecord.Status.ERROR)
          .setMessage(errorMessage)
          .setDetails(new SessionAnalysisResult(this.jobConfig.getTrackedDomains(),
                                       0,
                                       e,
                                       errors,
                                       Duration.between(startedAt, Instant.now())

          )).build();

      MetricServerConfig.instance().addHealthRecord(healthRecord);
    } finally {
      // Runs on every path after the client was built; an IOException inside this block is only
      // logged.
      try {
        // Refresh the tracker state at the end of this job.
        this.jobConfig.refresh();
        progressReporter.apply(98, "Closing connection");
        // Closed here because run built this client at its start.
        this.reportClient.close();
      } catch (IOException e) {
        if (AppLogger.getInstance().isErrorEnabled()) {
          AppLogger.getInstance().error(COMPONENT_NAME,
                          "run",
                          String.format("ERROR: While closing %s:%d. %s",
                                        this.jobConfig.getConnectionSettings().getServer(),
                                        this.jobConfig.getConnectionSettings().getPort(),
                                        e));
        }
      }
      // Final progress report with a null message, sent even if closing failed.
      progressReporter.apply(100, null);
    }
  }
}
