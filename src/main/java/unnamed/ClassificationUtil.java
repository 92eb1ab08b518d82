/*
 * Resolves a classification index to a name through the manager's current classification set.
 */
package unnamed;

import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;

/**
 * Names of the classifications that categories are given.
 */
public final class ClassificationUtil {

    private ClassificationUtil() {
    }

    /**
     * @return the classification's name, or its index when the classification set has no such
     *         classification
     */
    public static String getName(int classificationIndex) {
        classification item = classificationManager.getInstance().getClassificationSet().getByIndex(classificationIndex);
        // Example: index 7 with no such classification returns "7".
        return item == null ? String.valueOf(classificationIndex) : item.nameGet();
    }
}
