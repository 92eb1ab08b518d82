/*
 * Holds the customer's list customizations; its nested value class pairs a custom category's index
 * with its name, both fixed at construction and read back unchanged.
 */
package wc.utils.list;

/**
 * The customer's list customizations as the legacy list kept them.
 */
public class UrlCustomizationManager {

    /**
     * A custom category: its index and name.
     */
    public static final class CategoryInfo {
        private final int catIndex;
        private final String name;

        public CategoryInfo(int catIndex, String name) {
            this.catIndex = catIndex;
            this.name = name;
        }

        public int getCatIndex() {
            return catIndex;
        }

        public String getName() {
            return name;
        }
    }
}
