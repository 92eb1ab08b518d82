/*
 * Records one matched list entry as immutable numbers, read through getters or written as a JSON
 * object with the keys listtype, catindex, tagindex and rank.
 */
package wc.utils.list.exp;

import org.json.JSONObject;

/**
 * One list entry that a URL matched: its list type, category and application tag (0 for none).
 */
public class MatchInfo {
    private final int listType;
    private final int categoryIndex;
    private final int tagIndex;
    private final int rank;

    public MatchInfo(int listType, int categoryIndex, int tagIndex) {
        // A match built without a rank gets 0, which is below every rank PojoListFacade assigns;
        // the smallest of those is 1.
        this(listType, categoryIndex, tagIndex, 0);
    }

    /**
     * @param rank the match's rank among the URL's matches: the higher, the more it counts
     */
    public MatchInfo(int listType, int categoryIndex, int tagIndex, int rank) {
        this.listType = listType;
        this.categoryIndex = categoryIndex;
        this.tagIndex = tagIndex;
        this.rank = rank;
    }

    public int listTypeGet() {
        return listType;
    }

    public int rankGet() {
        return rank;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("listtype", listType).put("catindex", categoryIndex).put("tagindex", tagIndex).put("rank", rank);
    }

    public int categoryIndexGet() {
        return categoryIndex;
    }

    public int tagIndexGet() {
        return tagIndex;
    }

    @Override
    public String toString() {
        // The rank is left out, so two matches that differ only in rank print alike.
        return "MatchInfo(" + listType + ", " + categoryIndex + ", " + tagIndex + ")";
    }
}
