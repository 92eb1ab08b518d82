/*
 * Gives the server one shared view of the standard categories. getCategories rereads them from the
 * list archive and turns each into a Category carrying only its index. getClassificationIndex
 * searches whatever that last read left.
 */
package wc.utils.list;

import unnamed.Category;
import unnamed.EntryProvider;
import unnamed.ListEntry;
import unnamed.ProductEntryList;
import wc.utils.list.exp.CategoryInfo;

/**
 * The URL list as the rest of the server sees it: its categories, read from the product's list
 * archive.
 */
public final class listhackInterface {
    /**
     * Built once when the class loads; the private constructor keeps it the only instance.
     */
    private static final listhackInterface instance = new listhackInterface();

    private final EntryProvider categories = new ProductEntryList();
    private final pluginCfgData pluginSettings = new pluginCfgData();

    private listhackInterface() {
    }

    public static listhackInterface getInstance() {
        return instance;
    }

    public pluginCfgData getPluginCfgData() {
        return pluginSettings;
    }

    /**
     * Reads the categories anew from the list archive.
     */
    public synchronized Iterable<Category> getCategories() {
        // Reloads on every call, so a changed archive shows up here without a restart, at the cost
        // of a read each time.
        categories.reload();
        return categories.getEntries().stream().map(entry -> new Category(new CategoryInfo(entry).indexGet())).toList();
    }

    /**
     * @return the classification index of the category as last read by getCategories, or -1 when
     *         there is no such category
     */
    public synchronized int getClassificationIndex(final int categoryId) {
        // Searches without reloading, in entry order; the first entry with the given index
        // decides.
        for (final ListEntry<?> entry : categories.getEntries()) {
            final CategoryInfo info = new CategoryInfo(entry);
            if (info.indexGet() == categoryId) {
                return info.classificationGet();
            }
        }
        return -1;
    }

    /**
     * @return true when filtering is bypassed for everyone (wc.list.bypass)
     */
    public boolean isBypassed() {
        // Read on each call, so a changed property takes effect at once; only "true" in any letter
        // case turns it on.
        return Boolean.parseBoolean(System.getProperty("wc.list.bypass", "false"));
    }
}
