/*
 * Filters proxy records during an import. Each non-CONNECT request adds its host to a shared set
 * and passes. A CONNECT request is dropped when the matcher accepts any host already in that set,
 * so order matters: a CONNECT that arrives before its tunnel's requests still passes. flush and
 * logAndReset both log the drop count, then clear the count and the set for the next import.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * Drops a CONNECT record whose host matches (by the matcher, seen host first) the host of a request
 * seen before in the same import: that tunnel's requests are in the log already.
 */
public class MatchConnectFilter implements ProxyRequestFilter {

    private final String name;
    private final BiPredicate<String, String> matcher;
    /**
     * Grows by one entry per distinct host until logAndReset. A null host on a non-CONNECT request
     * throws, because the concurrent set takes no nulls.
     */
    private final Set<String> hosts = ConcurrentHashMap.newKeySet();
    private int dropped;

    public MatchConnectFilter(String name, BiPredicate<String, String> matcher) {
        this.name = name;
        this.matcher = matcher;
    }

    @Override
    public boolean accept(ProxyRequest req) {
        String host = req.getHost();
        if (!req.isConnect()) {
            hosts.add(host);
            return true;
        }
        // Scans every seen host, so the cost grows with the set. With an equality matcher, a seen
        // "a.com" and a CONNECT to "a.com" drop the record.
        boolean seen = hosts.stream().anyMatch(h -> matcher.test(h, host));
        if (seen) dropped++;
        return !seen;
    }

    @Override
    public void flush() {
        logAndReset();
    }

    @Override
    public void logAndReset() {
        AppLogger.getInstance().info("HitByMatchConnect", "flush", String.format("%d CONNECT records matched (%s)", dropped, name));
        dropped = 0;
        hosts.clear();
    }
}
