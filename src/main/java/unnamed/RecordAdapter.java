/*
 * Wraps a RecordProcessor and passes a record on only when the source is not stopped and the
 * record's timestamp is within the limits. shutdown is always passed on.
 */
package unnamed;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Hands a processor the records within the time limits, until the source is stopped.
 */
public class RecordAdapter implements RecordProcessor {

    private final Limits limits;
    private final RecordProcessor processor;
    private final SourceControl control;

    /**
     * recordOptions is not kept.
     */
    public RecordAdapter(Limits limits, RecordProcessor processor, SourceControl control, Map<String, String> recordOptions) {
        this.limits = limits;
        this.processor = processor;
        this.control = control;
    }

    @Override
    public void process(HttpRequest2 record) {
        // Both bounds are inclusive: a record exactly at start or stop passes. Stopping drops
        // records but does not stop the shutdown call.
        if (!control.isStopped() && !record.getTimestamp().isBefore(limits.start) && !record.getTimestamp().isAfter(limits.stop))
            processor.process(record);
    }

    @Override
    public void shutdown() {
        processor.shutdown();
    }

    /**
     * Immutable time bounds; the zone argument is not stored.
     */
    public static class Limits {

        private final ZonedDateTime start;
        private final ZonedDateTime stop;

        public Limits(ZonedDateTime start, ZonedDateTime stop, ZoneId zone) {
            this.start = start;
            this.stop = stop;
        }
    }
}
