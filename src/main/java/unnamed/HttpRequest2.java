/*
 * Holds one parsed hit. Lombok generates getters for all fields and a setter for pending. The
 * fields map is stored as passed, not copied, so filters such as FieldValueFilter write into the
 * caller's map.
 */
package unnamed;

import java.time.ZonedDateTime;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One hit record: its time, the log source it came from, its transaction and its other fields
 * (such as "url", "user" or "docid"). A record is pending until it has been written.
 */
@Getter
public class HttpRequest2 {

    private final ZonedDateTime timestamp;
    private final Source source;
    private final Transaction transaction;
    private final Map<String, Object> fields;
    /**
     * Volatile, so a change made on one thread is seen by other threads reading it.
     */
    @Setter
    private volatile boolean pending = true;

    public HttpRequest2(ZonedDateTime timestamp, String sourceId, boolean open, Map<String, Object> fields) {
        this.timestamp = timestamp;
        this.source = new Source(sourceId);
        // Source and Transaction are built here from plain arguments, so callers never make them.
        this.transaction = new Transaction(open);
        this.fields = fields;
    }

    @Getter
    public static class Source {
        private final String id;

        Source(String id) {
            this.id = id;
        }
    }

    /** An open transaction lasts until the next hit of its source; durationSeconds is its length. */
    @Getter
    @Setter
    public static class Transaction {
        private final boolean open;
        /**
         * durationSeconds and complete start at 0 and false and are set later through the Lombok
         * setters; open is fixed at construction.
         */
        private int durationSeconds;
        private boolean complete;

        Transaction(boolean open) {
            this.open = open;
        }
    }
}
