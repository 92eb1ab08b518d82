/*
 * Keeps one policy's category-to-classification map and converts it to and from its JSON model;
 * fromJson resolves each index through the given set, and toJsonModel writes back each stored
 * classification's own index.
 */
package unnamed;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import wc.reporter.configurables.classification;

/**
 * A classification policy: a name and the classification of each category it sets. Its JSON
 * model is {"name":..., "categories":{"&lt;category id&gt;":&lt;classification index&gt;, ...}}.
 */
public class ClassificationConfiguration {
    private static final String NAME = "name";
    private static final String CATEGORIES = "categories";

    private final String name;
    private final ClassificationSet classificationSet;
    /**
     * A TreeMap, so toJsonModel writes categories in ascending id order; a second setCategory for
     * the same id replaces the first.
     */
    private final Map<Integer, classification> categories = new TreeMap<>();

    /**
     * @param classificationSet the set the policy's classifications are taken from
     */
    public ClassificationConfiguration(final String name, final ClassificationSet classificationSet) {
        this.name = name;
        this.classificationSet = classificationSet;
    }

    /**
     * Reads a policy from its JSON model. A classification index the set does not hold leaves
     * that category unset.
     */
    public static ClassificationConfiguration fromJson(final JSONObject json, final ClassificationSet classificationSet) {
        // A missing "name" or "categories" key makes org.json throw JSONException; a category key
        // that is not a number throws NumberFormatException.
        final ClassificationConfiguration configuration = new ClassificationConfiguration(json.getString(NAME), classificationSet);
        final JSONObject categories = json.getJSONObject(CATEGORIES);
        for (final String categoryId : categories.keySet()) {
            // Example: {"12":2,"40":9} with a set holding index 2 but not 9 keeps only category
            // 12, so the next toJsonModel writes {"12":2}.
            final classification item = configuration.classificationSet.getByIndex(categories.getInt(categoryId));
            if (item != null) {
                configuration.setCategory(Integer.parseInt(categoryId), item);
            }
        }
        return configuration;
    }

    public String getName() {
        return name;
    }

    public void removeCategory(final int categoryId) {
        categories.remove(categoryId);
    }

    public void setCategory(final int categoryId, final classification item) {
        categories.put(categoryId, item);
    }

    public JSONObject toJsonModel() {
        final JSONObject model = new JSONObject();
        model.put(NAME, name);
        final JSONObject byCategory = new JSONObject();
        // Keys become strings because JSON object keys are strings; the value is the
        // classification's own index.
        categories.forEach((categoryId, item) -> byCategory.put(String.valueOf(categoryId), item.classificationIndexGet()));
        model.put(CATEGORIES, byCategory);
        return model;
    }
}
