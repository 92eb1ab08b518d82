/*
 * Builds a customer category whose index is set directly, not parsed from text.
 */
package wc.utils.list;

/**
 * A category the customer added, with its fixed index.
 */
public class customCategoryData extends internalCategoryData {

    public customCategoryData(int index) {
        this.index = index;
    }
}
