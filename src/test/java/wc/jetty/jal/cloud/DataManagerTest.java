/*
 * Tests the data management calls for retention deletion, the dashboard limit and domain
 * exclusions against test metric indexes. They run in a temporary product root that is set up
 * before all tests and undone after them. The job queue is stopped before each test, so jobs stay
 * queued until run() finds one by id, starts the queue and polls until the job leaves it. Each
 * test pairs its index with a second customer's index to show that the other customer's data is
 * left alone.
 */
package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.CancellationToken;
import unnamed.MetricTestIndex;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

/**
 * H1-H4: DataManager's calls as the web UI makes them, for a customer whose metric index is a test
 * index on the metric-server stand-in, in a product directory of the test's own. Customer
 * test-&lt;job&gt;1 stands beside test-&lt;job&gt; as s1001 beside s100.
 */
class DataManagerTest {

    /**
     * A nanosecond suffix makes the job names, and so the customer serials, unique to each run.
     */
    private static final String RUN = String.valueOf(System.nanoTime());
    /**
     * Both properties are changed for the whole JVM, so their values are saved here and restored
     * after all tests.
     */
    private static final String[] PROPERTIES = {utilProductPaths.ROOT_PROPERTY, "wc.reporter.metric.index"};
    private static final String[] SAVED = new String[PROPERTIES.length];
    private static Path root;

    @BeforeAll
    static void product() throws IOException {
        for (int i = 0; i < PROPERTIES.length; i++) SAVED[i] = System.getProperty(PROPERTIES[i]);
        root = Files.createTempDirectory("i15");
        System.setProperty(utilProductPaths.ROOT_PROPERTY, root.toString());
        // Clearing the index property lets the default index pattern apply, which serial() relies
        // on.
        System.clearProperty("wc.reporter.metric.index");
        // The db directory must exist before settings or the excludes file are written there.
        Files.createDirectories(root.resolve("myfiles/db"));
    }

    @AfterAll
    static void restore() {
        for (int i = 0; i < PROPERTIES.length; i++)
            if (null == SAVED[i]) System.clearProperty(PROPERTIES[i]); else System.setProperty(PROPERTIES[i], SAVED[i]);
    }

    @BeforeEach
    void queueStopped() {
        // Keeps queued jobs from running until run() starts the queue, so each test can find its
        // job while it is still queued.
        jobQueue.getInstance().stop();
    }

    /** The serial whose metric index pattern, the default, matches the job's test index alone. */
    private static String serial(String job) {
        return "test-" + job;
    }

    private static JSONObject hit(String domain, ZonedDateTime time) {
        // Every hit has the same user, and its datetime is in epoch milliseconds.
        return doc("domain", domain, "datetime", time.toInstant().toEpochMilli(), "user", "u1");
    }

    private static Map<String, Object> map(String json) {
        return new JSONObject(json).toMap();
    }

    /** Runs the queued job of that id on the job queue and waits until it is done. */
    private static CancellationToken run(int id) throws InterruptedException {
        // The job is looked up while it is still queued, and get(0) throws if no job has that id.
        CancellationToken job = jobQueue.getInstance().searchQueue(j -> j.getId() == id, true).getMatches().get(0);
        jobQueue.getInstance().start();
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms for up to 30 seconds. When the deadline ends the loop, the returned
        // job may be unfinished, and the success checks then fail.
        while (jobQueue.getInstance().searchQueue(j -> j == job, false).hasMatches() && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        return job;
    }

    @Test
    void logFileDeleteSettingsAndJobDeleteOlderData() throws Exception {
        String job = "i15h1" + RUN;
        ZonedDateTime now = ZonedDateTime.now();
        try (MetricTestIndex index = new MetricTestIndex(job, hit("old.example.org", now.minusMonths(3)), hit("new.example.org", now.minusDays(1)));
             MetricTestIndex other = new MetricTestIndex(job + "1", hit("old.example.org", now.minusMonths(3)))) {
            // With nothing stored, deletion is off and the limit defaults to two years. All values
            // come back as strings.
            assertEquals(map("{\"deloption\":\"false\",\"limit\":\"P2Y\",\"success\":true}"), map(DataManager.getLogFileDeleteSettings(serial(job))));
            String settings = new JSONObject().put("customer", serial(job)).put("current_username", "admin").put("deloption", true)
                    .put("limit", "P1M").toString();
            assertEquals(map("{\"success\":true}"), map(DataManager.setLogFileDeleteSettings(settings)));
            JSONObject stored = new JSONObject(DataManager.getLogFileDeleteSettings(serial(job)));
            assertEquals("true", stored.getString("deloption"));
            assertEquals("P1M", stored.getString("limit"));

            JSONObject queued = new JSONObject(DataManager.runLogFileDeleteJob(new JSONObject().put("customer", serial(job)).toString()));
            assertTrue(queued.getBoolean("success"));
            // queueStatus holds the id of the queued deletion job.
            CancellationToken delete = run(queued.getInt("queueStatus"));
            assertTrue(delete.isSuccessful(), delete.getMessage());
            // With a one-month limit, the three-month-old hit is deleted and the one-day-old hit
            // is kept.
            assertEquals(Set.of("new.example.org"), index.documents().values().stream().map(d -> d.getString("domain")).collect(Collectors.toSet()));
            assertEquals(1, other.documents().size(), "another customer's data is not touched");

            // P2X is not a valid period, so the setting is refused and the stored limit stays P1M.
            String invalid = DataManager.setLogFileDeleteSettings(settings.replace("P1M", "P2X"));
            assertTrue(new JSONObject(invalid).getString("error").startsWith("Unable to parse limit from"), invalid);
            assertEquals("P1M", new JSONObject(DataManager.getLogFileDeleteSettings(serial(job))).getString("limit"));
            // Without a customer no job is queued.
            assertEquals(map("{\"error\":\"Customer not passed in\"}"), map(DataManager.runLogFileDeleteJob("{}")));
        }
    }

    @Test
    void dailyRunDeletesTheOlderDataOfTheCustomersWithLogFileDeleteOn() throws Exception {
        String job = "i24" + RUN;
        ZonedDateTime now = ZonedDateTime.now();
        try (MetricTestIndex on = new MetricTestIndex(job, hit("old.example.org", now.minusMonths(4)), hit("new.example.org", now.minusMonths(2)));
             MetricTestIndex off = new MetricTestIndex(job + "1", hit("old.example.org", now.minusMonths(4)))) {
            for (String customer : List.of(serial(job), serial(job + "1")))
                DataManager.setLogFileDeleteSettings(new JSONObject().put("customer", customer).put("deloption", customer.equals(serial(job)))
                        .put("limit", "P3M").toString());
            // The daily task only queues the deletions, so the first customer's job is then found
            // by owner and run.
            new DataManager.LogFileDeleteTask().doTask();
            assertTrue(run(jobQueue.getInstance().searchQueue(j -> j.getOwner().equals(serial(job)), true).getMatches().get(0).getId()).isSuccessful());
            assertEquals(Set.of("new.example.org"), on.documents().values().stream().map(d -> d.getString("domain")).collect(Collectors.toSet()));
            assertEquals(1, off.documents().size(), "log file delete off");
        }
    }

    @Test
    void dashboardLimit() {
        String customer = serial("i15h2" + RUN);
        // With nothing stored the dashboard limit is three months.
        assertEquals(map("{\"limit\":\"P3M\",\"success\":true}"), map(DataManager.getDashboardLimit(customer)));
        assertEquals(map("{\"success\":true}"), map(DataManager.setDashboardLimit(new JSONObject().put("customer", customer).put("limit", "P6M").toString())));
        assertEquals(map("{\"limit\":\"P6M\",\"success\":true}"), map(DataManager.getDashboardLimit(customer)));
        assertTrue(DataManager.setDashboardLimit(new JSONObject().put("customer", customer).put("limit", "P2X").toString())
                .contains("Unable to parse limit"));
    }

    @Test
    void excludedDomainIsListedRemovedAndLeavesTheSuggestions() throws Exception {
        String job = "i15h3" + RUN;
        ZonedDateTime now = ZonedDateTime.now();
        Path excludes = root.resolve("myfiles/db/excludes.txt");
        // A pre-existing IP line must survive every domain change and remain after all domains are
        // removed.
        Files.writeString(excludes, "IP=10.0.0.9\n");
        try (MetricTestIndex index = new MetricTestIndex(job, hit("news.example.org", now.minusDays(2)), hit("news.example.org", now.minusDays(1)),
                hit("ads.example.net", now.minusDays(1)), hit("cdn.ads.example.net", now.minusDays(1)), hit("other.test", now.minusDays(1)));
             MetricTestIndex other = new MetricTestIndex(job + "1", hit("ads.example.net", now.minusDays(1)), hit("shop.example.com", now.minusDays(1)))) {
            DataManager manager = new DataManager(serial(job), "admin");
            // Only this customer's domains containing the text are suggested. other.test has no
            // match, and shop.example.com belongs to the other index.
            assertEquals("[\"news.example.org\",\"ads.example.net\",\"cdn.ads.example.net\"]", manager.getDomainSuggestions("example"));

            assertEquals(map("{\"success\":true}"), map(manager.addDomainExclusion("ads.example.net")));
            // A string with a space and an exclamation mark is neither an IP nor a host name.
            assertEquals(map("{\"error\":\"Invalid entry. Not a valid IP or Hostname.\"}"), map(manager.addDomainExclusion("bad host!")));
            JSONObject data = new JSONObject(manager.getExclusionData());
            assertEquals(List.of("ads.example.net"), data.getJSONArray("domains").toList());
            assertEquals(List.of("10.0.0.9"), data.getJSONArray("ips").toList());
            // The excluded domain leaves the suggestions at once, before its removal job runs,
            // while its subdomain is still listed.
            assertEquals("[\"news.example.org\",\"cdn.ads.example.net\"]", manager.getDomainSuggestions("example"), "left out before its removal");

            // Adding an exclusion queues a removal job whose description ends with the domain.
            int id = jobQueue.getInstance().searchQueue(j -> j.getDescription().endsWith("ads.example.net"), true).getMatches().get(0).getId();
            CancellationToken removal = run(id);
            assertTrue(removal.isSuccessful(), removal.getMessage());
            // The removal deletes the hits of the domain and of its subdomain cdn.ads.example.net,
            // and both news hits stay.
            assertEquals(Set.of("news.example.org", "other.test"),
                    index.documents().values().stream().map(d -> d.getString("domain")).collect(Collectors.toSet()));
            assertEquals(2, other.documents().size(), "another customer's data is not touched");
            // After the removal only the news domain is left to suggest.
            assertEquals("[\"news.example.org\"]", manager.getDomainSuggestions("example"));

            manager.addDomainExclusion("10.1.2.3");
            manager.addDomainExclusion("ads.example.net.org");
            manager.removeDomainExclusion("ads.example.net");
            // Domain exclusions also accept an IP and keep insertion order. Removing
            // ads.example.net drops only that exact entry, not ads.example.net.org.
            assertEquals(new JSONArray().put("10.1.2.3").put("ads.example.net.org").toString(), new JSONObject(manager.getExclusionData()).getJSONArray("domains").toString());
            assertEquals(map("{\"success\":true}"), map(manager.removeAllDomainExclusions()));
            // Removing all domain exclusions leaves the file with only the IP line.
            assertEquals(List.of("IP=10.0.0.9"), Files.readAllLines(excludes));
        }
    }
}
