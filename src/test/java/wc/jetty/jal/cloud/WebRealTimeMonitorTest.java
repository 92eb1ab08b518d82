/*
 * Feeds records through a customer's RecordBroker and reads them back through WebRealTimeMonitor
 * sessions, each with its own filter. A record delivered before a session was configured is not
 * returned. retrieve lists records newest first, cut to maxresults.
 */
package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZonedDateTime;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import unnamed.HttpRequest2;
import unnamed.MetricServerConfig;
import unnamed.ProductType;
import unnamed.RecordBroker;

class WebRealTimeMonitorTest {

    /**
     * Record N is N seconds after a fixed time, with IP 10.0.0.N and uid 40 + N; for example,
     * record(5, ...) has uid 45.
     */
    private static HttpRequest2 record(int second, String user, String url, boolean blocked) {
        return new HttpRequest2(ZonedDateTime.parse("2026-12-15T10:00:00Z").plusSeconds(second), "proxy1", false,
                Map.of("ip", "10.0.0." + second, "user", user, "uid", 40 + second, "url", url, "category", "News", "appsite", "",
                        "result", blocked ? "BLOCKED" : "ALLOWED"));
    }

    @Test
    void h12ReturnsTheRecordsDeliveredAfterItWasConfiguredNewestFirst() throws Exception {
        RecordBroker broker = MetricServerConfig.getRecordBroker(ProductType.fromSerialNumber("test-h12"));
        // Sent, and given time to be delivered, before any session exists, so neither session
        // should return it.
        broker.enqueue(record(1, "early", "http://news.example.org/before", false));
        Thread.sleep(200);

        // maxresults is given as a string, and ids lists the users to keep, separated by a
        // vertical bar. authtype makes each id carry the uid, as in "alice(45)".
        String all = new JSONObject(WebRealTimeMonitor.setCompleteConfiguration("test-h12",
                "{\"maxresults\":\"2\",\"ids\":\"alice|bob\",\"authtype\":true}")).getString("rtmsession");
        // A second session that keeps only blocked records, for any user.
        String blocked = new JSONObject(WebRealTimeMonitor.setCompleteConfiguration("test-h12", "{\"blockedonly\":true}")).getString("rtmsession");
        broker.enqueue(record(2, "alice", "http://news.example.org/a", false));
        broker.enqueue(record(3, "carol", "http://news.example.org/c", true));
        broker.enqueue(record(4, "bob", "http://news.example.org/b", true));
        broker.enqueue(record(5, "alice", "http://news.example.org/d", false));
        broker.shutdown();

        JSONObject retrieved = new JSONObject(new WebRealTimeMonitor("test-h12", all).retrieve());
        JSONArray records = retrieved.getJSONArray("records");
        // Alice and bob sent three records, at seconds 2, 4 and 5. Newest first and capped at 2,
        // that leaves second 5 (alice, uid 45, allowed) and second 4 (bob, blocked).
        assertEquals(2, records.length());
        assertEquals("alice(45)", records.getJSONObject(0).getString("id"));
        assertEquals("allowed", records.getJSONObject(0).getString("status"));
        assertEquals("http://news.example.org/b", records.getJSONObject(1).getString("url"));
        assertEquals("blocked", records.getJSONObject(1).getString("status"));
        JSONArray onlyBlocked = new JSONObject(new WebRealTimeMonitor("test-h12", blocked).retrieve()).getJSONArray("records");
        // Blocked records came from carol at second 3 and bob at second 4, so newest first gives
        // bob, then carol. Without authtype, the id is the bare name.
        assertEquals("[\"bob\",\"carol\"]", new JSONArray(onlyBlocked.toList().stream().map(r -> ((Map<?, ?>) r).get("id")).toList()).toString());

        new WebRealTimeMonitor("test-h12", all).stop();
        // A session id that was never configured yields this error.
        assertEquals("No real-time monitor session none", new JSONObject(new WebRealTimeMonitor("test-h12", "none").retrieve()).getString("error"));
        assertEquals("All Users", new JSONObject(WebRealTimeMonitor.getDefaultScreenData()).getJSONObject("gaidata").getJSONArray("groups")
                .getJSONObject(0).getString("name"));
    }
}
