/*
 * Holds a list category's index, names and classification and answers CategoryInfo's questions
 * from them; the index doubles as id and object id, and several answers are fixed values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import wc.utils.list.exp.CategoryInfo;

/**
 * A URL category of the list, known by its index. Its first alias is its name.
 */
public class Category extends CategoryInfo {
    /**
     * Public and mutable; the no-argument constructor leaves it 0 until a caller sets it.
     */
    public int index;
    private final List<String> aliases = new ArrayList<>();
    /**
     * Stored by setClassification and returned by both getClassification and getClassificationId.
     */
    private int classificationId;

    public Category() {
    }

    public Category(final int index) {
        this.index = index;
    }

    public int getId() {
        return index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getObjectId() {
        return index;
    }

    @Override
    public String getName() {
        // Null until an alias has been added.
        return aliases.isEmpty() ? null : aliases.get(0);
    }

    public void addAlias(final String alias) {
        aliases.add(alias);
    }

    /**
     * A category read from the list stands for its index alone, never as an alternate name of
     * another one.
     */
    public boolean isAlternate() {
        return false;
    }

    @Override
    public int getClassification() {
        return classificationId;
    }

    @Override
    public String getDescription() {
        // No description is kept; this is always null.
        return null;
    }

    /**
     * @return the category's name in reports and in the metric documents: its name, unless the
     *         list gives another
     */
    public String getReportName() {
        return getName();
    }

    /**
     * @return whether the category's hits are visits: true, unless the list says otherwise
     */
    @Override
    public boolean isVisitGet() {
        return true;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    public int getClassificationId() {
        return classificationId;
    }

    @Override
    public void setClassification(final int classificationId) {
        this.classificationId = classificationId;
    }

    @Override
    public String toString() {
        // Example: index 5, aliases News and Media, and classification 2 print "5:[News,
        // Media](2)".
        return index + ":" + aliases + "(" + classificationId + ")";
    }
}
