/*
 * Run as a Callable, call polls count until the count reaches the expected number or the deadline
 * passes. count opens a new ReportClient for each check and asks for the number of hits whose
 * source is the file. onTimeout must be set before call for it to take effect. The index and query
 * come from ImportDeleteJob, so deletion and acknowledgement look at the same records.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import com.wc.reporter.metric.client.ReportClient;

/**
 * Waits until the metric server holds the records an import sent for a file, checking twice a
 * second up to wc.import.ack.timeout ms (default 60000); on a timeout it runs the timeout action.
 */
public class ImportAcknowledger implements Callable<Boolean> {

    private final MetricServerConfiguration server;
    private final String fileName;
    private final long count;
    /**
     * Does nothing until onTimeout replaces it.
     */
    private Callable<Void> timeoutAction = () -> null;

    public ImportAcknowledger(MetricServerConfiguration server, String fileName, long count) {
        this.server = server;
        this.fileName = fileName;
        this.count = count;
    }

    public void onTimeout(Callable<Void> timeoutAction) {
        this.timeoutAction = timeoutAction;
    }

    @Override
    public Boolean call() throws Exception {
        long deadline = System.currentTimeMillis() + Long.getLong("wc.import.ack.timeout", 60000L);
        // The do-while checks at least once, even with a timeout of zero. Reaching the count is
        // enough, so a server holding more records than expected also acknowledges.
        do {
            if (count(server, fileName) >= count) return true;
            ThreadUtils.sleep(500);
        } while (System.currentTimeMillis() < deadline);
        // Runs only after the deadline has passed; an exception from it leaves call without
        // returning false.
        timeoutAction.call();
        return false;
    }

    /**
     * @return the number of the server's records from the file
     */
    static long count(MetricServerConfiguration server, String fileName) throws IOException {
        // A one-element array lets the response callback store the total.
        long[] total = {0};
        try (ReportClient client = ReportClient.builder().addMasterMetric(server.getServer(), server.getPort(), "http").build()) {
            // Size 0 fetches no hits, only the count, and trackTotalHits makes the total exact
            // rather than capped.
            client.performSearch(new SearchRequest(ImportDeleteJob.indexOf(server)).source(new SearchSourceBuilder().size(0)
                    .trackTotalHits(true).query(ImportDeleteJob.sourceQuery(fileName))), r -> total[0] = r.getHits().getTotalHits().value);
        }
        return total[0];
    }
}
