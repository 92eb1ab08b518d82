/*
 * Checks server start-up and persisted settings. The first test writes a properties file into the
 * product root and starts the server. It then checks that those properties became system
 * properties, that an empty excludes file was created, and that the log records the configuration
 * load and the job queue start. It also checks that two queued jobs run in the order enqueued. The
 * second test stores per-product settings, reloads them, and checks typed reads and defaults.
 */
package wc.cf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import unnamed.CancellationToken;
import unnamed.MetricServerConfig;
import unnamed.MetricServerConfig.ConfigScope;
import unnamed.ProductType;
import wc.jetty.jal.cloud.DataManager;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

class cfsServerTest {

    @Test
    void startLoadsConfigurationAndRunsQueuedJobsInOrder() throws Exception {
        Path root = Paths.get(utilProductPaths.getRootDirectory());
        Files.createDirectories(root);
        Files.writeString(root.resolve("server.properties"), "wc.test.master=loaded\n");
        // Deleting the excludes file first shows that the start creates it again.
        Files.deleteIfExists(Paths.get(utilProductPaths.createDbPath("excludes.txt")));

        cfsServer.start();

        assertEquals("loaded", System.getProperty("wc.test.master"));
        DataManager data = new DataManager("test-i24start", "admin");
        // The JSON is compared as maps, so key order does not matter.
        assertEquals(new JSONObject("{\"domains\":[],\"ips\":[],\"logins\":[],\"agents\":[],\"success\":true}").toMap(),
                new JSONObject(data.getExclusionData()).toMap(), "the start makes the excludes file");
        assertEquals("[]", data.getDomainSuggestions("example"));
        String log = Files.readString(Paths.get(utilProductPaths.createLogsPath("server.log")));
        assertTrue(log.contains("Loaded master configuration"), log);
        assertTrue(log.contains("Job queue started"), log);

        // The jobs run on the queue's own thread, so the list must accept concurrent writes.
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        CancellationToken first = job("first", ran, done);
        int id = jobQueue.getInstance().enqueue(first, true);
        int second = jobQueue.getInstance().enqueue(job("second", ran, done), false);
        // Ids are positive and grow with each enqueue.
        assertTrue(id > 0 && second > id);
        // Offering the same token object again while it is queued is refused with -1.
        assertEquals(-1, jobQueue.getInstance().enqueue(first, false), "a queued job is refused");
        // The latch waits for both jobs, and the ten-second bound makes a stalled queue fail the
        // test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("first", "second"), ran);
    }

    @Test
    void settingsArePersistedPerProductAndScope() throws Exception {
        ProductType customer = new ProductType("S123", "Customer");
        MetricServerConfig.setString(customer, ConfigScope.CUSTOMER_DATA, "KEY", "value");
        MetricServerConfig.setBoolean(customer, ConfigScope.CUSTOMER_DATA, "FLAG", true);

        // Reloading proves that the values were persisted and not only held in memory.
        MetricServerConfig.load();

        assertEquals("value", MetricServerConfig.getString(customer, ConfigScope.CUSTOMER_DATA, "KEY", null));
        assertTrue(MetricServerConfig.getBoolean(customer, ConfigScope.CUSTOMER_DATA, "FLAG", false));
        // KEY holds text rather than a number, so getInt falls back to the given default of 7.
        assertEquals(7, MetricServerConfig.getInt(customer, ConfigScope.CUSTOMER_DATA, "KEY", 7));
        // Settings are kept per product, so the default product does not see the customer's KEY.
        assertEquals("none", MetricServerConfig.getString(ProductType.getDefault(), ConfigScope.CUSTOMER_DATA, "KEY", "none"));
    }

    private static CancellationToken job(String name, List<String> ran, CountDownLatch done) {
        return new CancellationToken(name, 0) {
            @Override
            public boolean performJob() {
                ran.add(name);
                done.countDown();
                // Returning true marks the job as successful.
                return true;
            }
        };
    }
}
