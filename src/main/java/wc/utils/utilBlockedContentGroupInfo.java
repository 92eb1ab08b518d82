/*
 * Holds one content-type group's index, name and content types, and gives the types as a JSON
 * array for check boxes.
 */
package wc.utils;

import java.util.List;

import org.json.JSONArray;

/**
 * A predefined group of content types that a block policy may block together.
 */
public class utilBlockedContentGroupInfo {

    private final int catIndex;
    private final String name;
    private final List<String> contentTypes;

    public utilBlockedContentGroupInfo(int catIndex, String name, List<String> contentTypes) {
        this.catIndex = catIndex;
        this.name = name;
        // The list is stored as passed, not copied, so later changes made through the caller's
        // reference show up in getContentListForCheckbox.
        this.contentTypes = contentTypes;
    }

    public int catIndexGet() {
        return catIndex;
    }

    public String nameGet() {
        return name;
    }

    /**
     * @return the group's content types, for the web UI's check boxes
     */
    public JSONArray getContentListForCheckbox() {
        // A new JSONArray is built on each call, so changing the returned array leaves the group
        // unchanged.
        return new JSONArray(contentTypes);
    }
}
