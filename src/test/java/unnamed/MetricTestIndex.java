/*
 * Test helper that gives one test a uniquely named index on the local server. The index is seeded
 * through the program's ReportClient bulk path and read back through a separate low-level
 * RestClient. A test builds documents with doc(), runs the code under test, then inspects the
 * result with documents() or exists(), and close() removes the index along with any index whose
 * name starts with it.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.xcontent.XContentType;
import org.json.JSONArray;
import org.json.JSONObject;

import com.wc.reporter.metric.client.ReportClient;

/**
 * A metric index of one test's own on the metric-server stand-in (127.0.0.1:9200), holding the
 * given documents (ids "0", "1", ...), written as the program writes them: the index comes with
 * the first bulk write, in the program's layout. Deleted on close.
 */
public final class MetricTestIndex implements AutoCloseable {

    public final String name;
    private final RestClient client = RestClient.builder(new HttpHost("127.0.0.1", 9200, "http")).build();

    public MetricTestIndex(String job, JSONObject... docs) throws IOException {
        // The nanoTime suffix keeps repeated or overlapping runs of the same job from sharing an
        // index.
        name = "wc-test-" + job + "-" + System.nanoTime();
        // IMMEDIATE refresh makes the seeded documents searchable before the code under test
        // queries them.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (int i = 0; i < docs.length; i++) {
            bulk.add(new IndexRequest(name).id(String.valueOf(i)).source(docs[i].toString(), XContentType.JSON));
        }
        try (ReportClient writer = ReportClient.builder().addMasterMetric("127.0.0.1", 9200, "http").build()) {
            // With no documents no bulk request is sent, so the index only appears once the code
            // under test writes to it.
            if (docs.length > 0) {
                writer.performBulkInsert(bulk);
            }
        }
    }

    /** A document from field, value pairs. */
    public static JSONObject doc(Object... pairs) {
        JSONObject doc = new JSONObject();
        // Arguments alternate name and value: an odd count fails on pairs[i + 1], and a non-String
        // name fails the cast.
        for (int i = 0; i < pairs.length; i += 2) {
            doc.put((String) pairs[i], pairs[i + 1]);
        }
        return doc;
    }

    /**
     * Sends a raw request and parses the response body as one JSON object; the RestClient throws
     * ResponseException on an error status, and a null body sends no entity.
     */
    public JSONObject send(String method, String path, String body) throws IOException {
        Request request = new Request(method, path);
        if (body != null) {
            request.setJsonEntity(body);
        }
        return new JSONObject(EntityUtils.toString(client.performRequest(request).getEntity()));
    }

    /** The documents' sources by id, after a refresh. */
    public Map<String, JSONObject> documents() throws IOException {
        // The refresh makes writes by the code under test visible to the search that follows.
        send("POST", "/" + name + "/_refresh", null);
        // At most 100 hits are read, so larger indices would be returned only in part.
        JSONArray hits = send("GET", "/" + name + "/_search?size=100", null).getJSONObject("hits").getJSONArray("hits");
        Map<String, JSONObject> docs = new HashMap<>();
        for (int i = 0; i < hits.length(); i++) {
            docs.put(hits.getJSONObject(i).getString("_id"), hits.getJSONObject(i).getJSONObject("_source"));
        }
        return docs;
    }

    public boolean exists(String index) throws IOException {
        // True only for a 200 status on the HEAD request.
        return client.performRequest(new Request("HEAD", "/" + index)).getStatusLine().getStatusCode() == 200;
    }

    /**
     * Points a configuration at the same local server and the given index, for code under test
     * that takes a MetricServerConfiguration.
     */
    public MetricServerConfiguration config(String index) {
        MetricServerConfiguration config = new MetricServerConfiguration();
        config.setServer("127.0.0.1");
        config.setPort(9200);
        config.setIndex(index);
        return config;
    }

    @Override
    public void close() throws IOException {
        try {
            // The wildcard also removes indices created under this name as a prefix, such as the
            // listener's in MetricGeneratorTest; a refused delete is ignored.
            send("DELETE", "/" + name + "*", null);
        } catch (ResponseException e) {
            // already gone
        } finally {
            // The client is closed whether or not the delete succeeded.
            client.close();
        }
    }
}
