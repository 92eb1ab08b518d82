/*
 * Queue job that runs an Elasticsearch delete-by-query on the product's metric index, removing
 * records dated before a cutoff taken in the company's server zone. The count deleted and the
 * username become the job's message. An I/O failure makes the job fail without throwing.
 */
package unnamed;

import java.io.IOException;
import java.time.Period;
import java.time.ZonedDateTime;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

/**
 * Deletes the product's metric data older than now minus the period.
 */
public class LogFileDeleteJob extends CancellationToken {

    private final ProductType product;
    private final Period period;
    /**
     * Empty until setUsername is called; it appears only in the result message.
     */
    private String username = "";

    public LogFileDeleteJob(ProductType product, Period period) {
        super("Log File Delete", 0);
        this.product = product;
        this.period = period;
        setOwner(product.getSerialNumber());
        setDescription("Deleting the metric data older than " + period);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public boolean performJob() {
        MetricServerConfiguration server = MetricServerConfig.getMetricServer(product);
        // Period arithmetic is done in that zone: one month back from 31 March lands on the last
        // day of February, and daylight-saving shifts follow the zone.
        ZonedDateTime cutoff = ZonedDateTime.now(MetricServerConfig.getCompanyConfig(product).getServerConfiguration()).minus(period);
        // Refresh makes the deletion visible to searches once the call returns. Turning off abort
        // on version conflict lets documents changed mid-run be skipped instead of failing the
        // whole request.
        DeleteByQueryRequest request = new DeleteByQueryRequest(ImportDeleteJob.indexOf(server))
                .setQuery(new MetricQueryBuilder().addDateCheck(false, cutoff).build()).setRefresh(true).setAbortOnVersionConflict(false);
        // Lenient options: a missing index does not fail the request, and wildcards expand only to
        // open indices.
        request.setIndicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
        try (ReportClient client = ReportClient.builder().addMasterMetric(server.getServer(), server.getPort(), "http").build()) {
            long deleted = client.performDelete(request).getDeleted();
            setMessage(String.format("Deleted %d records older than %s from %s (by %s)", deleted, cutoff, server.getIndex(), username));
            return true;
        } catch (IOException e) {
            setMessage(String.format("Deleting the records older than %s from %s failed. %s", cutoff, server.getIndex(), e));
            return false;
        }
    }
}
