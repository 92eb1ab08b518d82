/*
 * Exposes one category entry through two sets of getters. The ones ending in Get read a named
 * field of the entry on each call. The plain ones delegate to them and give fixed answers where an
 * entry carries no such data. Nothing is cached, and a view never changes its entry.
 */
package wc.utils.list.exp;

import unnamed.ListEntry;

/**
 * A category as the list holds it: a view of one category entry (name, catindex,
 * classification, defaultthreshold, defaultblocked, displayeval, legalliability, visit,
 * auditable, listtype).
 */
public class CategoryInfo {
    /**
     * The list type of categories the customer added.
     */
    private static final int CUSTOM_LIST_TYPE = 2;

    private final ListEntry<?> entry;

    public CategoryInfo(final ListEntry<?> entry) {
        this.entry = entry;
    }

    /**
     * For a category the list plugin makes (unnamed.Category), which holds its own values.
     */
    protected CategoryInfo() {
        this(null);
    }

    public int listTypeGet() {
        return entry.getInt("listtype");
    }

    public int indexGet() {
        return entry.getInt("catindex");
    }

    public String nameGet() {
        return entry.getString("name");
    }

    public int classificationGet() {
        return entry.getInt("classification");
    }

    public int defaultAbuseThresholdGet() {
        return entry.getInt("defaultthreshold");
    }

    public boolean isDefaultBlockedGet() {
        return entry.getBoolean("defaultblocked");
    }

    public boolean isDisplayEvalUrlsGet() {
        return entry.getBoolean("displayeval");
    }

    public boolean isLegalLiabilityGet() {
        return entry.getBoolean("legalliability");
    }

    public boolean isVisitGet() {
        return entry.getBoolean("visit");
    }

    public boolean isAuditableGet() {
        return entry.getBoolean("auditable");
    }

    public boolean isCustomCategory() {
        // Only list type 2 counts as custom; standard, Asia and policy entries all give false.
        return listTypeGet() == CUSTOM_LIST_TYPE;
    }

    public int getIndex() {
        return indexGet();
    }

    public String getName() {
        return nameGet();
    }

    /**
     * The display name is the entry's name field, unchanged.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * @return the category's description: none in a list entry
     */
    public String getDescription() {
        return null;
    }

    public int getClassification() {
        return classificationGet();
    }

    public boolean isCustom() {
        return isCustomCategory();
    }

    /**
     * Every category read from a list entry reports itself enabled.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * The object id is the category index: an entry with catindex 12 has object id 12.
     */
    public int getObjectId() {
        return getIndex();
    }

    /**
     * The list's own entries are read-only; the plugin's categories keep a classification.
     */
    public void setClassification(final int classification) {
        // Always throws, whatever the value, so code that changes classifications must not be
        // handed a list-backed view.
        throw new UnsupportedOperationException("A list entry is read-only");
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
