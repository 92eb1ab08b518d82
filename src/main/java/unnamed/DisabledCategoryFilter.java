/*
 * Filters records by category: the constructor resolves the disabled category indexes to their
 * report names once, and accept rejects a record whose category field's text equals one of those
 * names.
 */
package unnamed;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Drops the records of the categories that are disabled for the customer (by category index):
 * those whose category, after the lookup in the customer's URL list, is the report name of a
 * disabled one.
 */
public class DisabledCategoryFilter implements RecordPopulator {

    private final UserAccount user;
    private final Set<String> disabledNames;

    public DisabledCategoryFilter(UserAccount user, Collection<Integer> disabledCategories, ListPlugin categories) {
        this.user = user;
        // Without a list plugin or with no disabled indexes the name set is empty and every record
        // passes.
        this.disabledNames = null == categories || disabledCategories.isEmpty() ? Set.of() : categories.getCategories().stream()
                .filter(category -> disabledCategories.contains(category.getIndex())).map(Category::getReportName).collect(Collectors.toSet());
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        Object category = record.getFields().get("category");
        // Records without a category field are kept; names are compared exactly, case included.
        return null == category || !disabledNames.contains(category.toString());
    }
}
