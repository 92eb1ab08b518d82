/*
 * Feeds timed proxy hits to the record listener that MetricServerConfig builds for job "i10-f5"
 * and checks the transaction documents it writes. The index comes from a system property read
 * while the listener is built, so the property is cleared right afterwards. Changing the expiry
 * mid-stream and closing the listener both push out pending transactions, giving five documents
 * whose duration, complete flag, source and datetime are asserted.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MetricGeneratorTest {

    /**
     * Builds a hit from source "proxy1" with the given open flag and url, adding docid only when
     * it is non-null.
     */
    private static HttpRequest2 hit(String time, boolean open, String url, String docid) {
        Map<String, Object> fields = new HashMap<>(Map.of("url", url));
        if (null != docid) fields.put("docid", docid);
        return new HttpRequest2(ZonedDateTime.parse(time), "proxy1", open, fields);
    }

    @Test
    void writesTransactionsWithTheirDurationsToTheMetricIndex() throws Exception {
        try (MetricTestIndex index = new MetricTestIndex("i10-f5")) {
            // The trailing "*" makes the listener's index name a prefix pattern;
            // MetricTestIndex.close deletes every index sharing that prefix.
            System.setProperty("wc.reporter.metric.index", index.name + "*/");
            ExpiringRecordListener generator = MetricServerConfig.getRecordListener("i10-f5");
            System.clearProperty("wc.reporter.metric.index");

            generator.accept(hit("2026-12-15T10:00:00Z", true, "http://a.test/", null));
            generator.accept(hit("2026-12-15T10:00:30Z", true, "http://b.test/", null));
            generator.accept(hit("2026-12-15T10:00:40Z", true, "http://c.test/", "doc-1"));
            generator.accept(hit("2026-12-15T10:00:50Z", false, "http://d.test/", null));
            // A new expiry writes the open transaction (b) before its cache is replaced.
            generator.setExpirySeconds(60);
            generator.accept(hit("2026-12-15T10:01:00Z", true, "http://e.test/", null));
            // Hit e is still open here; the test expects closing to write it, since five documents
            // are asserted afterwards.
            generator.close();

            Map<String, JSONObject> byUrl = new HashMap<>();
            index.documents().values().forEach(doc -> byUrl.put(doc.getString("url"), doc));
            assertEquals(5, byUrl.size());
            // 30 is the gap between hit a at 10:00:00 and hit b at 10:00:30.
            assertEquals(30, byUrl.get("http://a.test/").getJSONObject("transaction").getInt("duration"));
            assertEquals(180, byUrl.get("http://b.test/").getJSONObject("transaction").getInt("duration"));
            // No hit follows e, and its expected duration equals the 60-second expiry set just
            // before it.
            assertEquals(60, byUrl.get("http://e.test/").getJSONObject("transaction").getInt("duration"));
            assertEquals(true, byUrl.get("http://c.test/").getJSONObject("transaction").getBoolean("complete"));
            assertEquals(false, byUrl.get("http://d.test/").getJSONObject("transaction").getBoolean("complete"));
            assertEquals("proxy1", byUrl.get("http://d.test/").getString("source"));
            assertEquals("2026-12-15T10:00:50Z", byUrl.get("http://d.test/").getString("datetime"));
        }
    }
}
