/*
 * Filter in the connect chain; flush and logAndReset do nothing unless a filter overrides them.
 */
package unnamed;

/**
 * A filter of the connect filter chain: accept returns false to drop the record.
 */
public interface ProxyRequestFilter {

    boolean accept(ProxyRequest req);

    default void flush() {
    }

    default void logAndReset() {
    }
}
