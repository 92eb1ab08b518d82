/*
 * Holds a request's bandwidth limit as a fixed rate in kilobits per second; a rate of 512 prints
 * as "512 kbps".
 */
package unnamed;

/**
 * A bandwidth limit for a request; a rate of 0 blocks it.
 */
public class Throttle {

    private final long rate;

    /**
     * @param rate kilobits per second
     */
    public Throttle(long rate) {
        this.rate = rate;
    }

    public long getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return rate + " kbps";
    }
}
