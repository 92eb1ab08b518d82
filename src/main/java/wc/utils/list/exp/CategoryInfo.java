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
        return listTypeGet() == CUSTOM_LIST_TYPE;
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
