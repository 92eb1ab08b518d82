/*
 * Covers record fan-out and population: RecordBroker takes records through enqueue and delivers
 * them through a RecordListenerGroup to every listener, and RecordPopulatorGroup runs populators
 * as a short-circuiting chain. The broker test uses deliberately slow listeners, so shutdown must
 * drain the queue and close every listener before the assertions read their lists.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecordBrokerTest {

    /**
     * Records what it receives and whether it was closed; the 20 ms sleep per record makes
     * delivery slow enough that only a draining shutdown delivers all three.
     */
    private static class Collecting implements RecordListener {
        final List<HttpRequest2> records = new ArrayList<>();
        boolean closed;

        @Override
        public void accept(HttpRequest2 record) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the delivering thread can still see it.
                Thread.currentThread().interrupt();
            }
            records.add(record);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static HttpRequest2 hit(int n) {
        // Each record is n seconds later, so the three records differ and delivery order can be
        // checked.
        return new HttpRequest2(ZonedDateTime.parse("2026-12-15T10:00:00Z").plusSeconds(n), "s", false, Map.of());
    }

    @Test
    void deliversEveryRecordToEachListenerInOrderAndDrainsOnShutdown() {
        RecordListenerGroup group = new RecordListenerGroup();
        Collecting first = new Collecting();
        Collecting second = new Collecting();
        group.addListener(first);
        group.addListener(second);
        RecordBroker broker = new RecordBroker(group);
        List<HttpRequest2> sent = List.of(hit(0), hit(1), hit(2));

        sent.forEach(broker::enqueue);
        // Returns only after the queued records reach both listeners and both are closed; hit(3),
        // enqueued afterwards, never arrives.
        broker.shutdown();
        broker.enqueue(hit(3));

        assertEquals(sent, first.records);
        assertEquals(sent, second.records);
        assertEquals(List.of(true, true), List.of(first.closed, second.closed));
    }

    @Test
    void populateStopsAtTheFirstPopulatorThatRejects() {
        List<String> seen = new ArrayList<>();
        // The second populator returns false because add returns true, so the chain stops there
        // and the third is never called.
        RecordPopulatorGroup chain = RecordPopulatorGroup.builder()
                .addPopulator(r -> seen.add("first"))
                .addPopulator(r -> !seen.add("second"))
                .addPopulator(r -> seen.add("third"))
                .build();

        assertFalse(chain.populate(hit(0)));
        assertEquals(List.of("first", "second"), seen);
    }
}
