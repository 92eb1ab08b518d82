/*
 * Deletes metric documents on a metric server, selected by a date check against a cutoff and by a
 * domain filter, and reports the outcome. The constructor stores the configuration, session id,
 * cutoff and domains. call opens a client to the configured server, builds a delete-by-query
 * request for the configured index, runs it, and writes the result to the application log and to
 * the error reporter under the session id. Any failure is caught and reported the same way, so
 * call always returns a text instead of throwing.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

public class DeleteImportDataCallable implements Callable<String> {

   private static final String LOG_NAME = "DeleteImportDataCallableImpl";

   private final MetricServerConfiguration config;
   private final String sessionId;
   private final ZonedDateTime cutoff;
   private final Collection<String> domains;

   public DeleteImportDataCallable(final MetricServerConfiguration config, final String sessionId, final ZonedDateTime cutoff,
         final Collection<String> domains) {
      this.config = config;
      this.sessionId = sessionId;
      this.cutoff = cutoff;
      this.domains = domains;
   }

   @Override
   public String call() throws Exception {
      final String METHOD_NAME = "call";

      // The client speaks http to the configured host and port with a timeout of 600 * 1000 =
      // 600000. The try-with-resources closes it on both the success and the failure path.
      try (final ReportClient client = ReportClient.builder().addMasterMetric(this.config.getServer(), this.config.getPort(), "http").setTimeout(600
            * 1000).build()) {
         String indexName = this.config.getIndex();

         // Only one trailing slash is removed: "metrics/" becomes "metrics", but "metrics//"
         // becomes "metrics/". A null index throws here, and the catch below reports it.
         if (indexName.endsWith("/")) {
            indexName = indexName.substring(0, indexName.length() - 1);
         }

         final DeleteByQueryRequest request = new DeleteByQueryRequest(indexName);

         // With the lenient open-expanding options, index names that are missing or closed are
         // ignored instead of failing the request.
         request.setIndicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);

         MetricQueryBuilder builder = new MetricQueryBuilder();

         builder.addDateCheck(false, this.cutoff);
         builder.addDomainsFilter(this.domains, true);

         request.setQuery(builder.build());
         // With "proceed", version conflicts are counted in the response instead of aborting the
         // delete.
         request.setConflicts("proceed");

         final BulkByScrollResponse response = client.performDelete(request);

         if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(LOG_NAME, METHOD_NAME, String.format("Removed domains with %s from metric data in %s. %d affected. %s", this.domains,
                  response.getTook(), response.getTotal(), response.getStatus()));
         }

         // This report is sent whether or not info logging is enabled; the check above gates only
         // the local log line.
         ErrorReporter.getInstance().reportInfo(this.sessionId, ErrorReporter.EventSeverity.METRIC, String.format("Removed domains with %s from metric data in %s. %d affected. %s",
               this.domains, response.getTook(), response.getTotal(), response.getStatus()));

         // Both paths return a plain string (the response text here, the throwable text below), so
         // a caller cannot tell success from failure by the type.
         return response.toString();
      }
      catch(Throwable t) {
         if (AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(LOG_NAME, METHOD_NAME, String.format("Failed to remove domain %s from metric server. %s", this.domains, t));
         }

         ErrorReporter.getInstance().reportError(this.sessionId, ErrorReporter.EventSeverity.METRIC, String.format("Failed to remove domain %s from metric server. %s", this.domains,
               t));

         return t.toString();
      }
   }

}
