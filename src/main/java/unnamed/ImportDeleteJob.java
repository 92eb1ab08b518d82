/*
 * performJob looks up the tenant's metric server configuration and picks the index. It then opens
 * a ReportClient on the given host at that configuration's port and runs a delete-by-query for the
 * file's records. The outcome goes into the job message, and an IOException returns false rather
 * than being thrown. indexOf and sourceQuery are shared with ImportAcknowledger, so both see the
 * same records.
 */
package unnamed;

import java.io.IOException;
import java.util.Optional;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

import com.wc.reporter.metric.client.ReportClient;

/**
 * Removes the records of one imported file from one index of a log source's metric server (the
 * source's own indexes when no index is given).
 */
public class ImportDeleteJob extends CancellationToken {

    private final LogfileData logfileData;
    private final String host;
    private final String tenant;
    private final Optional<String> index;
    /**
     * Only changes the result message, adding " (last index)".
     */
    private final boolean updateSavedSearch;

    public ImportDeleteJob(String name, int progress, LogfileData logfileData, ServerSettings settings, String host, String tenant,
                           Optional<String> index, boolean updateSavedSearch) {
        super(name, progress);
        this.logfileData = logfileData;
        this.host = host;
        this.tenant = tenant;
        this.index = index;
        this.updateSavedSearch = updateSavedSearch;
    }

    @Override
    public boolean performJob() {
        MetricServerConfiguration server = MetricServerConfig.getMetricServerConfig(tenant).get();
        // orElse computes the default index even when an index is given.
        String target = index.orElse(indexOf(server));
        // The host comes from the constructor, not from the server configuration; only the port is
        // taken from the configuration.
        try (ReportClient client = ReportClient.builder().addMasterMetric(host, server.getPort(), "http").build()) {
            long deleted = client.performDelete(new DeleteByQueryRequest(target).setQuery(sourceQuery(logfileData.getFileName()))
                    .setRefresh(true)).getDeleted();
            // Example: deleting 120 records of "a.log" from "logs" gives "Removed 120 records of
            // a.log from logs".
            setMessage(String.format("Removed %d records of %s from %s%s", deleted, logfileData.getFileName(), target,
                    updateSavedSearch ? " (last index)" : ""));
            return true;
        } catch (IOException e) {
            setMessage("Removing the records of " + logfileData.getFileName() + " from " + target + " failed. " + e);
            return false;
        }
    }

    /**
     * @return the index pattern of a metric server configuration, without its trailing '/'
     */
    static String indexOf(MetricServerConfiguration server) {
        // Every '/' is removed, not only a trailing one: "logs/" becomes "logs".
        return server.getIndex().replace("/", "");
    }

    /**
     * @return the query for the records whose source is the file
     */
    static QueryBuilder sourceQuery(String fileName) {
        // Matches records whose source equals the file name as a term, in either the source field
        // or its keyword subfield; minimumShouldMatch(1) requires at least one of them.
        return QueryBuilders.boolQuery().should(QueryBuilders.termQuery("source", fileName))
                .should(QueryBuilders.termQuery("source.keyword", fileName)).minimumShouldMatch(1);
    }
}
