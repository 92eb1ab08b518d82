package wc.utils.list.exp;

import unnamed.ListEntry;

/**
 * An application site (tag) as the list holds it: a view of one tag entry (name, id, categoryid,
 * listtype).
 */
public class AppSiteInfo {
    private final ListEntry<?> entry;

    public AppSiteInfo(final ListEntry<?> entry) {
        this.entry = entry;
    }

    public Integer getId() {
        return entry.getInt("id");
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
