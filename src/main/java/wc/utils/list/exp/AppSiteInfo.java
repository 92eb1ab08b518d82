/*
 * Wraps one tag entry and reads its fields again on every call, so a view always shows what the
 * entry holds. A list type of 2 marks a customer-added application, and no parent is ever
 * reported.
 */
package wc.utils.list.exp;

import java.util.Optional;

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
        // The entry's integer id comes back boxed as an Integer.
        return entry.getInt("id");
    }

    public String getName() {
        return entry.getString("name");
    }

    public int getCategoryIndex() {
        return entry.getInt("categoryid");
    }

    /**
     * @return true for an application the customer added (list type 2)
     */
    public boolean isCustom() {
        return entry.getInt("listtype") == 2;
    }

    /**
     * @return the application this one belongs to: none, as the list's tags stand alone
     */
    public Optional<AppSiteInfo> getParent() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
