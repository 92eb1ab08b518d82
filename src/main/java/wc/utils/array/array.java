package wc.utils.array;

import java.util.List;

/**
 * Stand-in for the server array (a primary that forwards its changes to secondary servers). No
 * array is set up with this server, so it has no secondaries and nothing is forwarded.
 */
public final class array {

    private static final array INSTANCE = new array();

    private array() {
    }

    public static array getInstance() {
        return INSTANCE;
    }

    public boolean hasSecondaries() {
        return !arraysCommGet().isEmpty();
    }

    /**
     * @return the connections to the secondaries: none
     */
    public List<String> arraysCommGet() {
        return List.of();
    }
}
