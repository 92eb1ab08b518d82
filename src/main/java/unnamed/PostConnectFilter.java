/*
 * Counts CONNECT records in the connect filter chain without ever dropping one. Both flush and
 * logAndReset log the running count and reset it to zero.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the CONNECT records that passed the connect filters before it, and logs the count.
 */
public class PostConnectFilter implements ProxyRequestFilter {

    /**
     * getAndSet reads and clears the count in one atomic step, so an increment made between the
     * read and the reset is not lost.
     */
    private final AtomicInteger connects = new AtomicInteger();

    @Override
    public boolean accept(ProxyRequest req) {
        if (req.isConnect()) connects.incrementAndGet();
        return true;
    }

    @Override
    public void flush() {
        logAndReset();
    }

    @Override
    public void logAndReset() {
        // Logs the count since the last reset and zeroes it.
        AppLogger.getInstance().info("HitByPostConnect", "flush", connects.getAndSet(0) + " CONNECT records kept");
    }
}
