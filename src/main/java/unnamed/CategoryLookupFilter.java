/*
 * Looks each record's URL up once and copies the list's answers into its fields; it accepts every
 * record.
 */
package unnamed;

/**
 * Gives a record without a category the category of its URL in the customer's URL list, by its
 * report name, and a record whose URL the list tags with an application site that site's name as
 * "appsite"; marks each record with its categorization (that of the list, the term that
 * MetricCategorizationUpdater re-tags, where the list categorised it, else "Other") and whether its
 * hits are visits (its list category's flag; true where the list has none).
 */
public class CategoryLookupFilter implements RecordPopulator {

    private final ListPlugin categories;

    public CategoryLookupFilter(ListPlugin categories) {
        this.categories = categories;
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        Object url = record.getFields().get("url");
        Category category = null;
        // Without a list or a URL no lookup is made, so category stays null and the record gets
        // "Other" and visit true.
        if (null != categories && null != url) {
            ListPlugin.LookupResult found = categories.lookupUrl(url.toString());
            // The app site name is set even when the record already has a category.
            if (null != found.getAppSite()) record.getFields().put("appsite", found.getAppSite().getName());
            // An existing category field is kept, and category then stays null, so such a record
            // is marked "Other" too.
            if (!record.getFields().containsKey("category")) category = found.getCategory();
            if (null != category) record.getFields().put("category", category.getReportName());
        }
        record.getFields().put("categorization", null != category ? "Wavecrest" : "Other");
        record.getFields().put("visit", null == category || category.isVisitGet());
        return true;
    }
}
