/*
 * Maps each classification index to one classification and iterates them in the order their
 * indexes were first added; the default set is built once in the static initializer from three
 * constants.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import wc.reporter.configurables.classification;

/**
 * The classifications categories can be given, one per classification index; adding one with
 * an index already held replaces it.
 */
public class ClassificationSet implements Iterable<classification> {
    public static final classification ACCEPTABLE = defaultItem(1, "Acceptable", "#2E7D32");
    public static final classification NOT_ACCEPTABLE = defaultItem(2, "Unacceptable", "#C62828");
    public static final classification NEUTRAL = defaultItem(3, "Neutral", "#9E9E9E");
    /**
     * The three classifications above.
     */
    public static final ClassificationSet DEFAULT_SET = new ClassificationSet();

    static {
        // The constants are declared above, so they already exist when this block runs.
        DEFAULT_SET.add(ACCEPTABLE);
        DEFAULT_SET.add(NOT_ACCEPTABLE);
        DEFAULT_SET.add(NEUTRAL);
    }

    /**
     * A LinkedHashMap: replacing an index keeps its first position, so iteration order does not
     * change.
     */
    private final Map<Integer, classification> items = new LinkedHashMap<>();

    /**
     * A default classification has an empty localized name, so its name is looked up by its
     * type.
     */
    private static classification defaultItem(final int index, final String name, final String color) {
        final classification item = new classification(index, name, color, null);
        item.localizedNameSet("");
        return item;
    }

    public void add(final classification item) {
        // The key is read from the item when it is added, so a later change to the item's index
        // does not move it.
        items.put(item.classificationIndexGet(), item);
    }

    public void clear() {
        items.clear();
    }

    /**
     * @return the classification with the index, or null
     */
    public classification getByIndex(final int index) {
        return items.get(index);
    }

    @Override
    public Iterator<classification> iterator() {
        return items.values().iterator();
    }
}
