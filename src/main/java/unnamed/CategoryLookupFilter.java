package unnamed;

/**
 * Gives a record without a category the category of its URL in the customer's URL list, by index.
 */
public class CategoryLookupFilter implements RecordPopulator {

    private final ListPlugin categories;

    public CategoryLookupFilter(ListPlugin categories) {
        this.categories = categories;
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        Object url = record.getFields().get("url");
        if (null != categories && null != url && !record.getFields().containsKey("category")) {
            Category category = categories.lookupUrl(url.toString()).getCategory();
            if (null != category) record.getFields().put("category", String.valueOf(category.getIndex()));
        }
        return true;
    }
}
