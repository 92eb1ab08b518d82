/*
 * Holds a product's URL list customizations in memory and writes them out for the list engine.
 * Categories and applications get increasing ids, each from its own floor. Supplemental URLs are
 * stored per category, each with an optional application id keyed by category and URL. Policy
 * groupings get the lowest free id. Every method that reads or changes these maps is synchronized
 * on the instance, so a write sees one consistent state. Each write method streams one collection
 * through line and write, which turn I/O failures into a logged false.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

import wc.utils.list.UrlCustomizationManager;

/**
 * A product's customizations of the URL list: its custom categories (index 1000 and up), the
 * supplemental URLs it adds to categories, the classifications it gives categories, and its
 * policy entry groupings (sets of URLs, each under an id, such as the hit and exclude lists or
 * the hit domains of a session tracker). The list plugin writes them out in the list engine's
 * text formats: mappings and policies as one JSON entry a line, definitions as
 * "Name",index,classification,visit lines.
 */
public class DomainHitCounter {
    private static final int FIRST_CUSTOM_INDEX = 1000;
    private static final int FIRST_CUSTOM_APPLICATION = 100000;
    /**
     * The listtype values written for supplemental URL entries and for policy entries.
     */
    private static final int CUSTOM_LIST = 2;
    private static final int POLICY_LIST = 4;

    /**
     * A custom category: its name and whether its hits count as visits.
     */
    private static final class CustomCategory {
        private String name;
        /**
         * Every custom category is written and answered as counting visits.
         */
        private final boolean visit = true;

        private CustomCategory(String name) {
            this.name = name;
        }
    }

    /**
     * A custom application: its name and the category of its URLs.
     */
    private static final class CustomApplication {
        private String name;
        private int category;

        private CustomApplication(String name, int category) {
            this.name = name;
            this.category = category;
        }
    }

    /**
     * TreeMaps keep ids sorted, so lastKey gives the highest id in use and writes come out in id
     * order.
     */
    private final TreeMap<Integer, CustomCategory> categories = new TreeMap<>();
    private final TreeMap<Integer, CustomApplication> applications = new TreeMap<>();
    /**
     * Maps a category index to its trimmed, lower-cased URLs, kept in insertion order without
     * duplicates.
     */
    private final Map<Integer, Set<String>> urls = new TreeMap<>();
    /**
     * Keyed by the category index, a space and the URL, such as 1001 example.com/a, mapping to the
     * application id; the first space splits the key because the index has none.
     */
    private final Map<String, Integer> appIds = new HashMap<>();
    private final Map<Integer, Integer> classifications = new HashMap<>();
    private final Map<Integer, Set<String>> groupings = new TreeMap<>();

    /**
     * @return the index of the new custom category
     */
    public synchronized int addCategory(String name) {
        // With 1000 and 1004 in use the next index is 1005; indexes freed below the highest are
        // not reused, while removing the highest frees it again.
        int index = categories.isEmpty() ? FIRST_CUSTOM_INDEX : Math.max(FIRST_CUSTOM_INDEX, categories.lastKey() + 1);
        categories.put(index, new CustomCategory(name));
        return index;
    }

    /**
     * The category's URLs and classification are dropped even when no such category exists; the
     * result tells only whether it did.
     */
    public synchronized boolean removeCategory(int index) {
        urls.remove(index);
        classifications.remove(index);
        return categories.remove(index) != null;
    }

    public synchronized boolean renameCategory(int index, String name) {
        CustomCategory category = categories.get(index);
        if (category == null) {
            return false;
        }
        category.name = name;
        return true;
    }

    public synchronized void setClassification(int index, int classification) {
        classifications.put(index, classification);
    }

    /**
     * @return the classification given to the category, else the list's own
     */
    public synchronized int resolveClassification(int index, int listClassification) {
        return classifications.getOrDefault(index, listClassification);
    }

    /**
     * @return whether a custom category's hits count as visits; the default for other categories
     */
    public synchronized boolean getVisit(boolean defaultVisit, int index) {
        CustomCategory category = categories.get(index);
        return category == null ? defaultVisit : category.visit;
    }

    public synchronized Iterable<UrlCustomizationManager.CategoryInfo> getLegacyCategories() {
        List<UrlCustomizationManager.CategoryInfo> legacy = new ArrayList<>();
        categories.forEach((index, category) -> legacy.add(new UrlCustomizationManager.CategoryInfo(index, category.name)));
        return legacy;
    }

    /**
     * Adds a supplemental URL ("domain[/path][?query]", a path may end in a '*' wildcard) to a
     * category, with the application it belongs to (-1 for none).
     */
    public synchronized void addUrl(int category, String url, int app) {
        // " Example.com/A* " is stored as example.com/a*; adding it again to the same category
        // changes nothing, and an app of 0 or less leaves no mapping.
        String key = url.trim().toLowerCase();
        urls.computeIfAbsent(category, c -> new LinkedHashSet<>()).add(key);
        if (app > 0) {
            appIds.put(category + " " + key, app);
        }
    }

    /**
     * @return the id of the new custom application
     */
    public synchronized int addApplication(String name, int category) {
        // Same rule as addCategory, starting from 100000.
        int id = applications.isEmpty() ? FIRST_CUSTOM_APPLICATION : Math.max(FIRST_CUSTOM_APPLICATION, applications.lastKey() + 1);
        applications.put(id, new CustomApplication(name, category));
        return id;
    }

    public synchronized boolean updateApplication(int id, String name, int category) {
        CustomApplication app = applications.get(id);
        if (app == null) {
            return false;
        }
        app.name = name;
        app.category = category;
        return true;
    }

    public synchronized boolean removeApplication(int id) {
        // Its URLs are dropped first, while the application is still registered, so its own
        // category is used.
        setApplicationUrls(id, 0, Set.of());
        return applications.remove(id) != null;
    }

    /**
     * Replaces the application's URLs; they are added to a custom application's category, else to
     * the list's category given.
     */
    public synchronized void setApplicationUrls(int id, int listCategory, Set<String> appUrls) {
        int category = applications.containsKey(id) ? applications.get(id).category : listCategory;
        // Each mapping of this application is removed together with its URL in its category;
        // getOrDefault with a fresh set keeps a missing category from throwing.
        appIds.entrySet().removeIf(mapping -> {
            if (mapping.getValue() != id) {
                return false;
            }
            String[] key = mapping.getKey().split(" ", 2);
            urls.getOrDefault(Integer.parseInt(key[0]), new LinkedHashSet<>()).remove(key[1]);
            return true;
        });
        // The new URLs go through addUrl, so they are normalized and mapped to this id.
        appUrls.forEach(url -> addUrl(category, url, id));
    }

    public synchronized Collection<String> getApplicationUrls(int id) {
        // Built from the mappings, so the URLs are in normalized form and in no fixed order.
        return appIds.entrySet().stream().filter(mapping -> mapping.getValue() == id)
                .map(mapping -> mapping.getKey().split(" ", 2)[1]).toList();
    }

    public synchronized Collection<String> getUrls(int category) {
        // Returns a copy, so the caller cannot change the stored set.
        return new ArrayList<>(urls.getOrDefault(category, Set.of()));
    }

    public synchronized long countUrls(int category) {
        return urls.getOrDefault(category, Set.of()).size();
    }

    public synchronized void clearUrls(int category) {
        urls.remove(category);
    }

    /**
     * Drops every supplemental URL.
     */
    public synchronized void clear() {
        // Categories, applications, classifications and policy groupings stay.
        urls.clear();
        appIds.clear();
    }

    /**
     * @return the id of the new policy grouping of these URLs: the lowest id not in use
     */
    public synchronized int addEntries(Set<String> entries) {
        // With ids 1, 2 and 4 in use, the new id is 3.
        int id = 1;
        while (groupings.containsKey(id)) {
            id++;
        }
        // Stores a copy, so later changes to the caller's set do not reach the grouping.
        groupings.put(id, new LinkedHashSet<>(entries));
        return id;
    }

    public synchronized void removeEntries(int id) {
        groupings.remove(id);
    }

    /**
     * Makes the domains a policy grouping, whose id the plugin's isPolicyMatch takes once the
     * policy entries are reloaded.
     */
    public int registerHitDomains(List<String> domains) {
        // Duplicate domains collapse, and the first occurrence fixes the order.
        return addEntries(new LinkedHashSet<>(domains));
    }

    public void releaseHitDomains(int id) {
        removeEntries(id);
    }

    /**
     * Writes the supplemental URLs, one custom list entry a line.
     */
    public synchronized boolean writeMappings(Writer out) {
        return write(out, () -> urls.forEach((category, set) -> set.forEach(url -> {
            // tagindex is the URL's application id, or 0 when it has none.
            JSONObject entry = entry(url, CUSTOM_LIST).put("catindex", category);
            entry.put("tagindex", appIds.getOrDefault(category + " " + url, 0));
            line(out, entry.toString());
        })));
    }

    /**
     * Writes the custom categories, "Name",index,classification,visit a line.
     */
    public synchronized boolean writeDefinitions(Writer out) {
        // A category without its own classification is written with the neutral one, so a category
        // named Games at index 1000 gives "Games",1000, that classification, and true.
        return write(out, () -> categories.forEach((index, category) -> line(out, String.format("\"%s\",%d,%d,%b",
                category.name, index, resolveClassification(index, ClassificationSet.NEUTRAL.classificationIndexGet()), category.visit))));
    }

    /**
     * Writes the custom applications, "Name",id,category a line.
     */
    public synchronized boolean writeApplications(Writer out) {
        return write(out, () -> applications.forEach((id, app) -> line(out, String.format("\"%s\",%d,%d", app.name, id, app.category))));
    }

    /**
     * Writes the policy groupings, one policy entry with its grouping id a line.
     */
    public synchronized boolean writePolicies(Writer out) {
        // Blank entries are skipped; each line carries listtype 4 and its grouping id.
        return write(out, () -> groupings.forEach((id, set) -> set.stream().filter(url -> !url.isBlank())
                .forEach(url -> line(out, entry(url, POLICY_LIST).put("grouping", id).toString()))));
    }

    private static JSONObject entry(String url, int listType) {
        RequestFilter.FilterRule rule = RequestFilter.parse(url.trim().toLowerCase());
        // A leading wildcard label is dropped from the domain, so *.example.com is written as
        // example.com.
        String domain = rule.getDomain().startsWith("*.") ? rule.getDomain().substring(2) : rule.getDomain();
        JSONObject entry = new JSONObject().put("domain", domain).put("listtype", listType);
        // path and query appear only when the parsed rule has them.
        if (rule.getPath() != null) {
            entry.put("path", rule.getPath());
        }
        if (rule.getQuery() != null) {
            entry.put("query", rule.getQuery());
        }
        return entry;
    }

    private static void line(Writer out, String text) {
        try {
            // IOException is rethrown unchecked so it can leave the forEach lambdas and reach
            // write.
            out.write(text);
            out.write('\n');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean write(Writer out, Runnable writer) {
        try {
            // On failure, the lines already written stay in the writer, and false is returned
            // after logging.
            writer.run();
            out.flush();
            return true;
        } catch (IOException | UncheckedIOException e) {
            AppLogger.getInstance().error("DomainHitCounter", "write", "ERROR: Unable to write the customizations. " + e);
            return false;
        }
    }
}
