package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class DeleteIndexQueryTest {

    @Test
    void deletesAnIndexOrTheLogConfigsIndices() throws Exception {
        try (MetricTestIndex index = new MetricTestIndex("b4")) {
            index.send("PUT", "/" + index.name + "-a", null);
            MetricQueryRunner server = new MetricQueryRunner(Optional.of(index.config("")));

            server.execute(new DeleteIndexQuery(index.name));
            assertFalse(index.exists(index.name));
            assertTrue(index.exists(index.name + "-a"));

            new MetricQueryRunner(Optional.of(index.config(index.name + "*/"))).execute(new DeleteLogConfigQuery());
            assertFalse(index.exists(index.name + "-a"));

            assertThrows(QueryException.class, () -> server.execute(new DeleteIndexQuery(index.name)));
        }
    }
}
