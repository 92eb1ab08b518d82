/*
 * Checks against a live metric index that the categorization updater sets the configured field on
 * documents whose domain matches one of its domain entries and whose datetime lies in a recent
 * window. A second run over the same index must update nothing, and the result logger must write
 * both outcomes to server.log. A second test aims the updater at port 1 and expects no result to
 * reach the consumer.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import wc.utils.utilProductPaths;

class MetricCategorizationUpdaterTest {

    @Test
    void recategorisesTheDomainsInTheWindowAndLogsTheOutcome() throws Exception {
        // ISO-8601 text one day back, so these documents fall inside the updater's window while
        // the 20-day-old one does not.
        String recent = ZonedDateTime.now(ZoneOffset.UTC).minusDays(1).toString();
        try (MetricTestIndex index = new MetricTestIndex("b1",
                doc("domain", "www.shop.test", "categorization", "Other", "category", "Unknown", "datetime", recent),
                doc("domain", "a.news.test", "categorization", "Other", "datetime", recent),
                doc("domain", "blog.test", "categorization", "Other", "datetime", recent),
                doc("domain", "other.test", "categorization", "Other", "datetime", recent),
                doc("domain", "shop.test", "categorization", "Other", "datetime", ZonedDateTime.now(ZoneOffset.UTC).minusDays(20).toString()),
                doc("domain", "shop.test", "categorization", "Custom", "datetime", recent))) {
            List<MetricCategorizationUpdater.UpdateResults> results = new ArrayList<>();
            // Every UpdateResults the updater produces is appended to results, so results.get(0)
            // and get(1) belong to the first and second runs.
            MetricCategorizationUpdater.Builder builder = MetricCategorizationUpdater.builder().setIndex(index.name + "/")
                    .setZone(ZoneOffset.UTC).addDomains(List.of("https://shop.test/path", "*.news.test", "blog.test/"))
                    .putField("category", "Shopping").setResultConsumer(results::add);

            builder.build().run();

            Map<String, JSONObject> docs = index.documents();
            for (String id : List.of("0", "1", "2")) {
                assertEquals("Shopping", docs.get(id).getString("category"), id);
                assertNotEquals("Other", docs.get(id).getString("categorization"), id);
            }
            for (String id : List.of("3", "4", "5")) {
                assertTrue(docs.get(id).optString("category").isEmpty(), id);
            }
            assertEquals(3, results.get(0).getResponse().getUpdated());
            new MetricUpdateResultLogger("wc-test-b1").accept(results.get(0));

            // A fresh updater over the already updated documents is expected to report zero
            // updates.
            builder.build().run();
            assertEquals(0, results.get(1).getResponse().getUpdated());
            new MetricUpdateResultLogger("wc-test-b1").accept(results.get(1));
            // Both logger calls are expected to have written to this file under the product's logs
            // path.
            String log = Files.readString(Paths.get(utilProductPaths.createLogsPath("server.log")));
            assertTrue(log.contains("Metric field update results: UpdateResults{fields={category=Shopping}"), log);
            assertTrue(log.contains("No metric fields were updated."), log);
        }
    }

    @Test
    void anUnreachableServerIsLoggedAndNotReported() {
        List<MetricCategorizationUpdater.UpdateResults> results = new ArrayList<>();
        // Nothing is expected to answer on port 1, so the run must end without handing any result
        // to the consumer.
        MetricCategorizationUpdater.builder().setPort(1).setZone(ZoneOffset.UTC).addDomains(List.of("shop.test"))
                .putField("category", "Shopping").setResultConsumer(results::add).build().run();
        assertTrue(results.isEmpty());
    }
}
