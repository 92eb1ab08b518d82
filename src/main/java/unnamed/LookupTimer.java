/*
 * Start and end times of a DNS lookup in milliseconds; volatile, so a write on one thread is
 * visible to reads on another.
 */
package unnamed;

/**
 * When a request's DNS lookup started and ended (milliseconds).
 */
public class LookupTimer {

    private volatile long startTime;
    private volatile long endTime;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
