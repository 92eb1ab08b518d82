/*
 * Keeps one process-wide map from a client's address and port to the destination its connection
 * was redirected from, filled by add and read by lookup from any thread.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In transparent (AP) mode, the original destination of each redirected client connection,
 * known by the client's address and port.
 */
public final class DestinationTable {

    private static final DestinationTable INSTANCE = new DestinationTable();

    private final Map<String, String> destinations = new ConcurrentHashMap<>();

    private DestinationTable() {
    }

    public static DestinationTable getInstance() {
        return INSTANCE;
    }

    public void add(String clientAddress, int clientPort, String destination) {
        destinations.put(clientAddress + ":" + clientPort, destination);
    }

    /**
     * @return the destination ("host" or "host:port"), or null when the connection is unknown
     */
    public String lookup(String clientAddress, int clientPort) {
        return destinations.get(clientAddress + ":" + clientPort);
    }
}
