/*
 * Runs as a queued job: it reads the product's list plugin and custom entries, tidies the
 * application URLs and then each category's supplemental URLs, writes back only the sets that
 * changed, and reloads the list. The result of the reload decides success.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.nativeListPluginV7;

/**
 * Tidies the product's custom URL entries: a scheme and a trailing slash are cut off, and the
 * blank and the duplicate entries of a category are dropped; an application's URLs are tidied
 * first and stay with it. Then the list is reloaded.
 */
public class CustomUrlCleanupJob extends CancellationToken {

    private final ProductType product;

    public CustomUrlCleanupJob(ProductType product) {
        super("Custom URL Cleanup", 0);
        this.product = product;
    }

    @Override
    public boolean performJob() {
        nativeListPluginV7 plugin = MetricServerConfig.getListInfo(product).getListPlugin();
        DomainHitCounter entries = MetricServerConfig.forProduct(product);
        int removed = 0;
        // Iterates a copy, since entries are rewritten while looping.
        for (AppSiteInfo app : new ArrayList<>(plugin.getAppSites())) {
            Collection<String> urls = entries.getApplicationUrls(app.getId());
            Set<String> cleaned = tidy(urls);
            // Compared as sets, so only a change in the tidied entries triggers a rewrite, not a
            // change in their order.
            if (!cleaned.equals(new LinkedHashSet<>(urls))) {
                // Example: five entries with one blank and one duplicate tidy to three, adding 2
                // to the count.
                removed += urls.size() - cleaned.size();
                entries.setApplicationUrls(app.getId(), app.getCategoryIndex(), cleaned);
            }
        }
        for (Category category : new ArrayList<>(plugin.getCategories())) {
            List<String> urls = plugin.getSupplementalUrlsForCategory(category);
            Set<String> cleaned = tidy(urls);
            if (!cleaned.equals(new LinkedHashSet<>(urls))) {
                removed += urls.size() - cleaned.size();
                // All of the category's supplemental URLs are removed, then the tidied ones are
                // added back in first-seen order.
                plugin.removeAllSupplementalUrlsForCategory(category);
                cleaned.forEach(url -> plugin.addSupplementalUrl(category, url, true));
            }
        }
        boolean reloaded = plugin.reloadCustomEntriesAndCategories();
        setMessage("Removed " + removed + " custom URL entries");
        return reloaded;
    }

    private static Set<String> tidy(Collection<String> urls) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String url : urls) {
            String entry = url.trim().replaceFirst("^[a-z]+://", "").replaceFirst("/$", "");
            if (!entry.isEmpty()) {
                cleaned.add(entry);
            }
        }
        return cleaned;
    }
}
