/*
 * Declares how list entries are loaded from a directory or a default one, read back and cleared.
 */
package unnamed;

import java.util.List;

/**
 * A source of list-date entries.
 */
public interface DateEntrySource {
    List<ListEntry<?>> getEntries();

    /**
     * Loads the entries of the product's plugin directory.
     */
    void load();

    void load(String productDir);

    void clear();
}
