/*
 * Wraps Thread.sleep for callers that cannot throw InterruptedException.
 */
package unnamed;

/**
 * Sleeps without a checked exception; an interrupt ends the sleep and stays set.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Setting the flag again lets code after the sleep see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
