package wc.utils.list.exp;

/**
 * One list entry that a URL matched: its list type, category and application tag (0 for none).
 */
public class MatchInfo {
    private final int listType;
    private final int categoryIndex;
    private final int tagIndex;

    public MatchInfo(int listType, int categoryIndex, int tagIndex) {
        this.listType = listType;
        this.categoryIndex = categoryIndex;
        this.tagIndex = tagIndex;
    }

    public int categoryIndexGet() {
        return categoryIndex;
    }

    public int tagIndexGet() {
        return tagIndex;
    }

    @Override
    public String toString() {
        return "MatchInfo(" + listType + ", " + categoryIndex + ", " + tagIndex + ")";
    }
}
