/*
 * Declares a holder of category entries. Implementations supply getEntries and a load from a named
 * source. The defaults build load without arguments, reload, and the clear and shutdown pair on
 * top of them.
 */
package unnamed;

import java.util.List;

import wc.utils.utilProductPaths;

/**
 * A source of category entries. Implementations override clear() or shutdown(), each of which
 * otherwise calls the other.
 */
public interface EntryProvider {
    List<ListEntry<?>> getEntries();

    /**
     * Loads the entries of the source named.
     */
    void load(String source);

    /**
     * Loads the entries of the product's plugin directory.
     */
    default void load() {
        load(utilProductPaths.getPluginDirectory());
    }

    /**
     * Drops the entries and loads them again.
     */
    default void reload() {
        // clear runs first, so no entries from before survive the reload.
        clear();
        load();
    }

    default void clear() {
        shutdown();
    }

    default void shutdown() {
        clear();
    }
}
