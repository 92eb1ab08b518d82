/*
 * Wraps the DomainHitCounter that MetricServerConfig gives for a product, turning its false
 * results into ListUpdateException where a change must succeed. Category and application changes
 * go straight to the counter. setCategoryUrls replaces a category's URLs by clearing them first.
 * setApplicationUrls looks up the application's category in the product's list info before storing
 * its URLs. The two reset methods do nothing.
 */
package unnamed;

import java.util.Collection;
import java.util.Set;

import wc.utils.list.exp.AppSiteInfo;

/**
 * Edits the customizations of the program's URL list (one list serves every product): custom
 * categories from index 1000, custom applications from index 100000, and the URLs added to
 * categories and applications. The list plugin takes them on its next reload.
 */
public class ListEditor {

    private final ProductType product;
    private final DomainHitCounter customizations;

    /**
     * The counter is fetched once here, so this editor keeps using it even if MetricServerConfig
     * later hands out another for the product.
     */
    ListEditor(ProductType product) {
        this.product = product;
        this.customizations = MetricServerConfig.forProduct(product);
    }

    public boolean deleteCategory(int index) throws ListUpdateException {
        return customizations.removeCategory(index);
    }

    public int addCategory(String name) throws ListUpdateException {
        return customizations.addCategory(name);
    }

    /**
     * A new category always takes the index after the highest one in use, so there is no index to
     * reset.
     */
    public void resetCategoryIndex(int start) {
    }

    public void renameCategory(int index, String name) throws ListUpdateException {
        // The counter answers false for an unknown index, and that becomes an exception;
        // deleteCategory instead passes its boolean back to the caller.
        if (!customizations.renameCategory(index, name)) {
            throw new ListUpdateException("No custom category " + index);
        }
    }

    public void setCategoryUrls(int index, Set<String> urls) throws ListUpdateException {
        // Clearing first makes this a replacement rather than a merge, so an empty set leaves the
        // category with no URLs; each URL is passed to addUrl with -1 unchanged.
        customizations.clearUrls(index);
        urls.forEach(url -> customizations.addUrl(index, url, -1));
    }

    public Collection<String> getCategoryUrls(int index) {
        return customizations.getUrls(index);
    }

    public boolean deleteApplication(int id) throws ListUpdateException {
        return customizations.removeApplication(id);
    }

    public int addApplication(String name, int category) throws ListUpdateException {
        return customizations.addApplication(name, category);
    }

    /**
     * A new application always takes the id after the highest one in use, so there is no id to
     * reset.
     */
    public void resetApplicationIndex(int start) {
    }

    public void updateApplication(int id, String name, int category) throws ListUpdateException {
        if (!customizations.updateApplication(id, name, category)) {
            throw new ListUpdateException("No custom application " + id);
        }
    }

    /**
     * The URLs go to the application's category: the one it was added with, or the list's.
     */
    public void setApplicationUrls(int id, Set<String> urls) throws ListUpdateException {
        // An id not found in the product's list info gives null, and category 0 is used in that
        // case.
        AppSiteInfo app = MetricServerConfig.getListInfo(product).getApplication(id);
        customizations.setApplicationUrls(id, app == null ? 0 : app.getCategoryIndex(), urls);
    }

    public Collection<String> getApplicationUrls(int id) {
        return customizations.getApplicationUrls(id);
    }
}
