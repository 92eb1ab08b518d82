/*
 * Receives each HttpRequest2 through process; shutdown does nothing unless it is overridden.
 */
package unnamed;

/**
 * A step that parsed records are handed to, in order.
 */
public interface RecordProcessor {

    void process(HttpRequest2 record);

    default void shutdown() {
    }
}
