/*
 * Turns each hit record into one document and sends it at once, as a single-document bulk insert,
 * to the index fixed at construction. The record's fields are copied into a new map and the user
 * agent string is replaced by its browser group. Then datetime, source and transaction are added,
 * overwriting any fields of the same names. One client, built in the constructor from the
 * configuration's server and port, serves every write and is released by close().
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;

import com.wc.reporter.metric.client.ReportClient;

import eu.bitwalker.useragentutils.UserAgent;

/**
 * The MetricWriter of the metric server: each record becomes a document of the configuration's
 * index (the first of its pattern's comma-separated names, without '*' and '/'), with its fields,
 * "datetime", "source" and "transaction" {"duration", "complete"}; its "useragent" becomes the
 * browser's group name ("Chrome", "Firefox", ...). Failures are reported, not thrown.
 */
public class MetricIndexWriter implements MetricWriter, Closeable {

    private static final String WRITER_NAME = "MetricIndexWriter";

    private final ReportClient client;
    private final String index;

    public MetricIndexWriter(MetricServerConfiguration config) {
        this.client = ReportClient.builder().addMasterMetric(config.getServer(), config.getPort(), "http").build();
        this.index = config.getIndex().split(",")[0].replace("*", "").replace("/", "");
    }

    @Override
    public void write(HttpRequest2 record) {
        // Copying leaves the record's own field map unchanged by the puts below.
        Map<String, Object> doc = new HashMap<>(record.getFields());
        // Runs only when the key is present with a non-null value. The value's toString is parsed,
        // so a value of any type is accepted.
        doc.computeIfPresent("useragent", (key, agent) -> UserAgent.parseUserAgentString(agent.toString()).getBrowser().getGroup().getName());
        doc.put("datetime", record.getTimestamp().toInstant().toString());
        doc.put("source", record.getSource().getId());
        doc.put("transaction", Map.of("duration", record.getTransaction().getDurationSeconds(),
                "complete", record.getTransaction().isComplete()));
        try {
            // Each record costs one round trip. A rejected document shows up in the response
            // rather than as an exception, so both paths below report at METRIC severity and the
            // record is not written.
            BulkResponse response = client.performBulkInsert(new BulkRequest().add(new IndexRequest(index).source(doc)));
            if (response.hasFailures())
                ErrorReporter.getInstance().reportError(WRITER_NAME, ErrorReporter.EventSeverity.METRIC, response.buildFailureMessage());
        } catch (IOException e) {
            ErrorReporter.getInstance().reportError(WRITER_NAME, ErrorReporter.EventSeverity.METRIC, "ERROR: Writing a record to " + index + ". " + e);
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
