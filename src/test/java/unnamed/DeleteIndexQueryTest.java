/*
 * Checks two index deletions against a test metric server. DeleteIndexQuery removes exactly the
 * index it names. DeleteLogConfigQuery removes the "-a" index, which matches the config the runner
 * was built with, and leaves "-b" alone. Deleting an index that is already gone throws
 * QueryException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import org.junit.jupiter.api.Test;

class DeleteIndexQueryTest {

    @Test
    void deletesAnIndexOrTheLogConfigsIndices() throws Exception {
        try (MetricTestIndex index = new MetricTestIndex("b4", doc("domain", "a.test"))) {
            index.send("PUT", "/" + index.name + "-a", null);
            index.send("PUT", "/" + index.name + "-b", null);
            // The config name is the index name without its first three characters, followed by
            // "-a".
            MetricQueryRunner server = new MetricQueryRunner(MetricServerConfig.getMetricServerConfig(index.name.substring(3) + "-a"));

            server.execute(new DeleteIndexQuery(index.name));
            assertFalse(index.exists(index.name));
            assertTrue(index.exists(index.name + "-a"));

            server.execute(new DeleteLogConfigQuery());
            assertFalse(index.exists(index.name + "-a"));
            assertTrue(index.exists(index.name + "-b"));

            // The first delete removed this index, so the second one fails.
            assertThrows(QueryException.class, () -> server.execute(new DeleteIndexQuery(index.name)));
        }
    }
}
