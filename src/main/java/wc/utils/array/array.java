/*
 * Single instance whose answers come from the system property wc.array.secondaries. The property
 * is read again on every call, so a change shows at the next call.
 */
package wc.utils.array;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the server array (a primary that forwards its changes to secondary servers); the
 * array's own link is not part of this project. The secondaries are the master setting
 * wc.array.secondaries (comma-separated host names), none by default.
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
     * @return the secondaries' host names
     */
    public List<String> arraysCommGet() {
        // " a, ,b " gives [a, b]; the default "" splits into one empty entry, which the filter
        // drops. The list from toList cannot be changed.
        return Arrays.stream(System.getProperty("wc.array.secondaries", "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toList();
    }
}
