package unnamed;

import java.util.Collection;

/**
 * Drops the records of the categories that are disabled for the customer (by category index).
 */
public class DisabledCategoryFilter implements RecordPopulator {

    private final UserAccount user;
    private final Collection<Integer> disabledCategories;

    public DisabledCategoryFilter(UserAccount user, Collection<Integer> disabledCategories) {
        this.user = user;
        this.disabledCategories = disabledCategories;
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        Object category = record.getFields().get("category");
        try {
            return null == category || !disabledCategories.contains(Integer.valueOf(category.toString().trim()));
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
