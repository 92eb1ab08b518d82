/*
 * Holds a category's settings as parsed from configuration text. Each setter takes the text form
 * and converts it: numbers with Integer.parseInt after trimming, flags with Boolean.parseBoolean.
 * The getters that override Category return the stored values. The index shared with Category
 * comes from the uid text.
 */
package wc.utils.list;

import unnamed.Category;

/**
 * A category of the URL list with the settings the plugin gives it. The settings are set from
 * text, as the list's configuration writes them; the uid is the category index.
 */
public class internalCategoryData extends Category {
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    boolean displayEvalUrls;
    private String propKeyword;
    private String reportName;
    private String description;
    private String urlFileName;
    private String listName;
    private boolean legalLiability;
    private int defaultAbuse;
    private boolean auditable;
    private boolean visit;
    private boolean defaultIsBlocked;
    private boolean displayIdsInTable;
    private boolean defaultDisplayCategoryOn;
    private boolean isDefault;
    private boolean isCustom;

    /**
     * Every setting starts as null, false or 0 until its setter runs.
     */
    public internalCategoryData() {
    }

    public void uidSet(String uid) {
        // Spaces around the text are trimmed, so " 42 " gives index 42; text that is not an
        // integer throws NumberFormatException and leaves the index as it was.
        index = Integer.parseInt(uid.trim());
    }

    public void propKeywordSet(String keyword) {
        propKeyword = keyword;
    }

    public void setReportName(String name) {
        reportName = name;
    }

    public void setDescription(String text) {
        description = text;
    }

    public void setUrlFileName(String name) {
        urlFileName = name;
    }

    public void setListName(String name) {
        listName = name;
    }

    public void displayEvalUrlsSet(String value) {
        // Only "true" in any letter case gives true; "yes", "1", empty text and null all give
        // false. Every flag setter below works the same way.
        displayEvalUrls = Boolean.parseBoolean(value);
    }

    public void isLegalLiabilitySet(String value) {
        legalLiability = Boolean.parseBoolean(value);
    }

    public void defaultAbuseSet(String value) {
        // Parsed like the uid: trimmed first, with a NumberFormatException for text that is not an
        // integer.
        defaultAbuse = Integer.parseInt(value.trim());
    }

    public void isAuditableSet(String value) {
        auditable = Boolean.parseBoolean(value);
    }

    public void isVisitSet(String value) {
        visit = Boolean.parseBoolean(value);
    }

    public void defaultIsBlockedSet(String value) {
        defaultIsBlocked = Boolean.parseBoolean(value);
    }

    public void displayIdsInTableSet(String value) {
        displayIdsInTable = Boolean.parseBoolean(value);
    }

    public void defaultDisplayCategoryOnSet(String value) {
        defaultDisplayCategoryOn = Boolean.parseBoolean(value);
    }

    public void isDefaultSet(String value) {
        isDefault = Boolean.parseBoolean(value);
    }

    public void isCustomSet(String value) {
        isCustom = Boolean.parseBoolean(value);
    }

    /**
     * These overrides make Category report the values set from text, so they give null or false
     * until their setters run.
     */
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getReportName() {
        return reportName;
    }

    @Override
    public boolean isVisitGet() {
        return visit;
    }

    @Override
    public boolean isCustom() {
        return isCustom;
    }

    @Override
    public String toString() {
        // Appends every setting, unset ones as null or false, to Category's own text.
        return super.toString() + "{keyword=" + propKeyword + ", report=" + reportName + ", description=" + description
                + ", urlFile=" + urlFileName + ", list=" + listName + ", displayEval=" + displayEvalUrls
                + ", legalLiability=" + legalLiability + ", abuse=" + defaultAbuse + ", auditable=" + auditable
                + ", visit=" + visit + ", blocked=" + defaultIsBlocked + ", displayIds=" + displayIdsInTable
                + ", displayOn=" + defaultDisplayCategoryOn + ", default=" + isDefault + ", custom=" + isCustom + "}";
    }
}
