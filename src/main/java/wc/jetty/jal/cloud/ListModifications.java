/*
 * Exposes JSON-returning operations for editing and inspecting the URL category and application
 * lists of one product ident, and for list version, classification and third-party sync settings.
 * Mutating methods edit through the shared list editor, then clear the hybrid cache and push
 * changes to array secondaries, and reload the custom entries of the native list plugin. Saving
 * URLs also starts a background categorization updater on a virtual thread, so the reply returns
 * before that update finishes. Every public method returns a JSON string holding either "success"
 * or "error", and callers must check which key is present.
 */
package wc.jetty.jal.cloud;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MetricServerConfig;
import unnamed.ArraySyncSender;
import unnamed.CustomUrlCleanupJob;
import unnamed.ListConfigManager;
import unnamed.AppLogger;
import unnamed.ParseUtil;
import unnamed.ClassificationUtil;
import unnamed.ListUpdateException;
import unnamed.ProductType;
import unnamed.ThirdPartyCategorySyncTask;
import unnamed.DistinctValuesQuery;
import unnamed.MetricCategorizationUpdater;
import unnamed.MetricUpdateResultLogger;
import unnamed.PostMetricUpdateSessionAnalyzeTask;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.configurables.classificationManager;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.exp.CategoryInfo;
import wc.utils.list.exp.MatchInfo;
import wc.utils.list.exp.listNativeInterface;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;
import wc.utils.utilBlockedContentGroupInfo;

public class ListModifications extends AbstractCloudBase {

    /**
     * Tag passed to the logging calls so their messages name this class.
     */
    private static final String CURRENT_CLASS_NAME = "ListModifications";
    /**
     * Category ids at or above this value are treated as custom: they get renamed on save and
     * described as user-created in checkUrl. It is also the value the category index is reset to
     * when adding a category fails.
     */
    public static final int CUSTOM_CATEGORY_START_INDEX = 1000;
    /**
     * Application ids at or above this value are treated as custom, so saving updates their name
     * and category. It is also the value the application index is reset to when adding an
     * application fails.
     */
    public static final int CUSTOM_APPLICATION_START_INDEX = 100000;

    /**
     * User name passed to the result consumers of the background updaters.
     */
    private final String logon;

    /**
     * Uses "System" as the acting user when no logon is supplied.
     */
    public ListModifications(String ident) {
        super(ident);
        this.logon = "System";
    }

    public ListModifications(String ident, String logon) {
        super(ident);

        this.logon = logon;
    }

    /**
     * Called after each successful list edit so that the hybrid view and the secondary arrays see
     * the change.
     */
    private void syncArrayAndHybrid() {
        // The cached category, application and URL data are cleared before syncHybrid runs, so
        // that the sync works from the edited lists and not from stale copies.
        MetricServerConfig.getHybridCache(getIdent()).setCategoryData(Optional.empty());
        MetricServerConfig.getHybridCache(getIdent()).setApplicationData(Optional.empty());
        MetricServerConfig.getHybridCache(getIdent()).setUrlData(Optional.empty());

        MetricServerConfig.syncHybrid(getIdent());
        // Pushes to the other arrays only when this one has secondaries; a standalone system skips
        // the send.
        if (array.getInstance().hasSecondaries()) {
            new ArraySyncSender().send(array.getInstance().arraysCommGet());
        }
    }

    /**
     * Deletes a category, then syncs and reloads the plugin when the editor reports it was
     * removed.
     */
    public String deleteCategory(int category) throws JSONException {

        JSONObject jsonReturn = new JSONObject();
        boolean removed = false;
        try {
            // The sync runs whenever the editor call returns without throwing, even if it returned
            // false.
            removed = MetricServerConfig.getListEditor(getIdent()).deleteCategory(category);
            syncArrayAndHybrid();
        } catch (ListUpdateException ex) {
            jsonReturn.put("error", "Unable to remove category " + category + ", exception: " + ex.getMessage());
        }
        // When the editor throws, removed stays false, so the generic message below replaces the
        // exception text under the same "error" key.
        if (removed) {
            if (!reloadPlugins()) {
                jsonReturn.put("error", "Unable to reload plugins.");
            }
        } else {
            jsonReturn.put("error", "Unable to remove category " + category);

        }

        // "success" is added only if no step above recorded an error, so a reply never carries
        // both keys.
        if (!jsonReturn.has("error")) {
            jsonReturn.put("success", true);
        }

        return jsonReturn.toString();
    }

    /**
     * Expects JSON with "urls" (array of strings), "category" (either "new" or a numeric id as a
     * string) and "categoryname". The URL set replaces the stored set, and categorization of those
     * domains then runs asynchronously.
     */
    public String saveCategoryUrls(String data) throws JSONException {
        JSONObject jsonReturn = new JSONObject();

        JSONObject categoryData = new JSONObject(data);
        JSONArray urls = categoryData.getJSONArray("urls");
        String category = (String) categoryData.get("category");
        // The name is cleansed before it is used for the duplicate check, for creation, for
        // renaming and in the updater thread name.
        String categoryName = Configs.cleanseInputParameter((String) categoryData.get("categoryname"));

        boolean isNew = "new".equals(category);
        int categoryId = -1;
        try {
            // A new category whose name is already found by getCategoryByName is rejected at once,
            // with no sync and no reload.
            if (isNew && null != MetricServerConfig.getListInfo(getIdent()).getCategoryByName(categoryName)) {
                jsonReturn.put("error", "Category " + categoryName + " already exists");
                return jsonReturn.toString();
            }
            if (isNew) {
                try {
                    categoryId = MetricServerConfig.getListEditor(getIdent()).addCategory(categoryName);
                } catch (ListUpdateException ex) {
                    // When the first add fails, the category index is reset to 1000 and the add is
                    // retried once. A second failure escapes to the outer catch as "Unexpected
                    // error".
                    MetricServerConfig.getListEditor(getIdent()).resetCategoryIndex(CUSTOM_CATEGORY_START_INDEX);
                    categoryId = MetricServerConfig.getListEditor(getIdent()).addCategory(categoryName);
                }
            } else {
                // -1 marks the absence of a usable id; the check below turns it into an "Invalid
                // category" error.
                categoryId = ParseUtil.parseInt(-1, category);
                // Only custom ids are renamed. For example, "1003" renames category 1003, while
                // "42" keeps its standard name and only gets its URL set replaced.
                if (categoryId >= CUSTOM_CATEGORY_START_INDEX) {
                    // Custom category: update its name
                    MetricServerConfig.getListEditor(getIdent()).renameCategory(categoryId, categoryName);
                }
            }
            // Duplicate URLs in the request collapse in the set before they are stored and handed
            // to the updater.
            if (-1 != categoryId) {

                Set<String> urlSet = new HashSet<>(urls.length());
                for (int i = 0; i < urls.length(); ++i) {
                    urlSet.add(urls.getString(i));
                }
                MetricServerConfig.getListEditor(getIdent()).setCategoryUrls(categoryId, urlSet);
                // Run the update on a virtual thread
                String threadName = "CatUpdater(" + categoryName + ")";

                // The updater tags the given domains with the category name, uses the server time
                // zone of the company configuration, and picks the metric config by serial number,
                // or by "" for the DEFAULT ident.
                MetricCategorizationUpdater updater = MetricCategorizationUpdater.builder()
                        .addDomains(urlSet)
                        .putField("category", categoryName)
                        .setZone(MetricServerConfig.getCompanyConfig(getIdent()).getServerConfiguration())
                        .fromConfig(MetricServerConfig.getMetricServerConfig(
                                getIdent().equals(ProductType.DEFAULT) ? "" : getIdent().getSerialNumber()).get())
                        .setResultConsumer(new MetricUpdateResultLogger(logon))
                        .build();
                // Runs asynchronously, so the reply below does not wait for or report the result
                // of the update; MetricUpdateResultLogger receives that result.
                Thread.ofVirtual().name(threadName).start(updater);

                if (!reloadPlugins()) {
                    jsonReturn.put("error", "Unable to reload plugins.");
                }
            } else {
                jsonReturn.put("error", "Invalid category: " + categoryName);
            }
            // The sync runs even after an "Invalid category" error, but not after the
            // duplicate-name early return.
            syncArrayAndHybrid();
        } catch (ListUpdateException ex) {
            jsonReturn.put("error", "Unexpected error: " + ex);
        }
        if (!jsonReturn.has("error")) {
            jsonReturn.put("success", true);
            // On success, the reply embeds the category's current URL view, parsed back from the
            // string that getCategoryUrls builds.
            jsonReturn.put("response", new JSONObject(getCategoryUrls(categoryId)));
        }
        return jsonReturn.toString();
    }

    /**
     * The URL list is fetched before the category lookup, but it is used only when the category
     * exists. deletable and editable both follow isCustom.
     */
    public final String getCategoryUrls(int category) throws JSONException {
        JSONObject json = new JSONObject();
        Collection<String> urls = MetricServerConfig.getListEditor(getIdent()).getCategoryUrls(category);
        CategoryInfo cat = MetricServerConfig.getListInfo(getIdent()).getCategory(category);
        if (cat == null) {
            json.put("error", "Unable to find category with index: " + category);
        } else {
            json.put("id", cat.getIndex());
            json.put("deletable", cat.isCustom());
            json.put("editable", cat.isCustom());
            json.put("type", cat.isCustom() ? "custom" : "standard");
            JSONArray jsonArray = new JSONArray();
            for (String url : urls) {
                jsonArray.put(url);
            }
            json.put("urls", jsonArray);
        }
        if (!json.has("error")) {
            json.put("success", true);
        }
        return json.toString();
    }

    /**
     * Queues the cleanup job instead of running it, and returns the int that enqueue gives back
     * under "enqueue".
     */
    public final String cleanupCustomUrlEntries() {
        int enqueue = jobQueue.getInstance().enqueue(new CustomUrlCleanupJob(getIdent()), true);
        JSONObject jsonReturn = new JSONObject();
        jsonReturn.put("success", true);
        jsonReturn.put("enqueue", enqueue);
        return jsonReturn.toString();
    }

    /**
     * Returns the metadata of a single category under "info", or an error for an unknown index.
     */
    public final String getCategoryData(int categoryId) {
        JSONObject jsonReturn = new JSONObject();
        CategoryInfo category = MetricServerConfig.getListInfo(getIdent()).getCategory(categoryId);
        if (category == null) {
            jsonReturn.put("error", "Invalid category index " + categoryId);
            return jsonReturn.toString();
        }
        JSONObject cat = new JSONObject();
        cat.put("custom", category.isCustom());
        cat.put("index", category.getIndex());
        cat.put("name", category.getName());
        cat.put("classification", category.getClassification());
        cat.put("description", category.getDescription());

        jsonReturn.put("info", cat);
        jsonReturn.put("success", true);
        return jsonReturn.toString();
    }

    /**
     * Reports block state against the policy named "Default".
     */
    public final String getCategories(boolean countBlocked) {
        return getCategories(countBlocked, "Default");
    }

    /**
     * When countBlocked is false, only categories with isEnabled() are listed. "blocked" is the
     * string "1" when the named BLOCK policy holds blocked info for the index, and "0" otherwise.
     */
    public final String getCategories(boolean countBlocked, String policy) {
        JSONObject jsonReturn = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // Sorts by display name ignoring case, yet the output shows getName().
        Comparator<CategoryInfo> catComparator = new Comparator<CategoryInfo>() {
            @Override
            public int compare(CategoryInfo first, CategoryInfo second) {
                return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
            }
        };
        Set<CategoryInfo> categories = MetricServerConfig.getListInfo(getIdent()).getCategories();
        // Because the TreeSet takes equality from this comparator, two categories whose display
        // names differ only in case keep just the first one added.
        Set<CategoryInfo> sortedCats = new TreeSet<>(catComparator);
        sortedCats.addAll(categories);

        policyDataBlock policyDataBlock = MetricServerConfig.getPolicyStore(getIdent(), "BLOCK").get(policy);

        try {
            for (CategoryInfo category : sortedCats) {
                if (countBlocked || category.isEnabled()) {
                    JSONObject jo = new JSONObject();
                    int index = category.getIndex();
                    jo.put("custom", category.isCustom());
                    jo.put("index", index);
                    jo.put("name", category.getName());
                    jo.put("classification", category.getClassification());
                    if (policyDataBlock.getCategoryBlockedInfo(index) != null) {
                        jo.put("blocked", "1");
                    } else {
                        jo.put("blocked", "0");
                    }
                    jo.put("description", category.getDescription());
                    jsonArray.put(jo);
                }
            }
            jsonReturn.put("categories", jsonArray);
        } catch (JSONException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getCategories", "ERROR:" + ex);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getCategories", ex);
            }
        }
        return jsonReturn.toString();
    }

    /**
     * Same flow as deleteCategory, applied to applications: the sync runs when the editor does not
     * throw, and the reload runs only when removed is true.
     */
    public String deleteApplication(int app) throws JSONException {
        JSONObject jsonReturn = new JSONObject();
        boolean removed = false;
        try {
            removed = MetricServerConfig.getListEditor(getIdent()).deleteApplication(app);
            syncArrayAndHybrid();

        } catch (ListUpdateException ex) {
            jsonReturn.put("error", "Unable to remove application " + app + ", exception: " + ex.getMessage());
        }
        if (removed) {
            if (!reloadPlugins()) {
                jsonReturn.put("error", "Unable to reload plugins.");
            }
        } else {
            jsonReturn.put("error", "Unable to remove application " + app);

        }

        if (!jsonReturn.has("error")) {
            jsonReturn.put("success", true);
        }

        return jsonReturn.toString();
    }

    /**
     * Expects "urls", "application" (either "new" or an id string), an int "category" and
     * "applicationname". getString and getInt throw JSONException out of this method when a key is
     * missing.
     */
    public String saveApplicationUrls(String data) throws JSONException {
        JSONObject jsonReturn = new JSONObject();

        JSONObject appData = new JSONObject(data);
        JSONArray urls = appData.getJSONArray("urls");
        String application = appData.getString("application");
        int category = appData.getInt("category");
        String appName = Configs.cleanseInputParameter(appData.getString("applicationname"));

        boolean isNew = "new".equals(application);
        int appId = -1;
        try {
            // Unlike categories, duplicates are detected by a case-insensitive scan of every
            // application name, so "Chat" blocks a new "chat".
            if (isNew && MetricServerConfig.getListInfo(getIdent()).getApplications().stream().anyMatch((app) -> (app.getName().equalsIgnoreCase(appName)))) {
                jsonReturn.put("error", "Application " + appName + " already exists");
                return jsonReturn.toString();
            }
            if (isNew) {
                try {
                    appId = MetricServerConfig.getListEditor(getIdent()).addApplication(appName, category);
                } catch (ListUpdateException ex) {
                    // On a failed add, the application index is reset to 100000 and the add is
                    // retried once.
                    MetricServerConfig.getListEditor(getIdent()).resetApplicationIndex(CUSTOM_APPLICATION_START_INDEX);
                    appId = MetricServerConfig.getListEditor(getIdent()).addApplication(appName, category);
                }
            } else {
                appId = ParseUtil.parseInt(-1, application);
                // Only custom applications get their name and category updated; standard ones keep
                // them and only get their URLs replaced.
                if (appId >= CUSTOM_APPLICATION_START_INDEX) {
                    // Special case, this is a custom app, update app name/category
                    MetricServerConfig.getListEditor(getIdent()).updateApplication(appId, appName, category);
                }
            }
            if (-1 != appId) {

                Set<String> urlSet = new HashSet<>(urls.length());
                for (int i = 0; i < urls.length(); ++i) {
                    urlSet.add(urls.getString(i));
                }
                MetricServerConfig.getListEditor(getIdent()).setApplicationUrls(appId, urlSet);
                // Run the update on a virtual thread
                String threadName = "AppUpdater(" + appName + ")";

                // Unlike the category updater, this one tags "appsite", sets domain-and-referer
                // matching, and hands its result to a session analysis task for this ident, logon
                // and app.
                MetricCategorizationUpdater updater = MetricCategorizationUpdater.builder()
                        .addDomains(urlSet)
                        .putField("appsite", appName)
                        .setUseDomainAndReferer(true)
                        .setZone(MetricServerConfig.getCompanyConfig(getIdent()).getServerConfiguration())
                        .fromConfig(MetricServerConfig.getMetricServerConfig(
                                getIdent().equals(ProductType.DEFAULT) ? "" : getIdent().getSerialNumber()).get())
                        .setResultConsumer(new PostMetricUpdateSessionAnalyzeTask(getIdent(), logon, appName))
                        .build();
                // As with categories, the update runs in the background and the reply does not
                // wait for it.
                Thread.ofVirtual().name(threadName).start(updater);

                if (!reloadPlugins()) {
                    jsonReturn.put("error", "Unable to reload plugins.");
                }
            } else {
                jsonReturn.put("error", "Invalid application " + appName);
            }
            // The sync runs even after an "Invalid application" error, but not after the
            // duplicate-name return.
            syncArrayAndHybrid();
        } catch (ListUpdateException ex) {
            jsonReturn.put("error", "Unexpected error: " + ex);
        }
        if (!jsonReturn.has("error")) {
            jsonReturn.put("success", true);
            // On success, the reply embeds getApplicationUrls for the saved id.
            jsonReturn.put("response", new JSONObject(getApplicationUrls(appId)));
        }
        return jsonReturn.toString();
    }

    /**
     * The "index" field is filled from getId(), so ids and indexes are the same value here.
     */
    public final String getApplicationData(int index) {
        JSONObject jsonReturn = new JSONObject();

        AppSiteInfo appSiteInfo = MetricServerConfig.getListInfo(getIdent()).getApplication(index);
        if (appSiteInfo == null) {
            jsonReturn.put("error", "Invalid application index " + index);
            return jsonReturn.toString();
        }
        JSONObject info = new JSONObject();
        info.put("custom", appSiteInfo.isCustom());
        info.put("index", appSiteInfo.getId());
        info.put("name", appSiteInfo.getName());

        jsonReturn.put("info", info);
        jsonReturn.put("success", true);
        return jsonReturn.toString();
    }

    /**
     * Returns every application, sorted by name ignoring case, in a single "apps" array.
     */
    public final String getApplications() {
        JSONObject apps = new JSONObject();

        Set<AppSiteInfo> info = MetricServerConfig.getListInfo(getIdent()).getApplications();
        JSONArray appsInfo = new JSONArray();
        // forEachOrdered keeps the sorted order when filling the array.
        info.stream().sorted((info1, info2) -> String.CASE_INSENSITIVE_ORDER.compare(info1.getName(), info2.getName())).map((ai) -> {
            JSONObject appObj = new JSONObject();
            appObj.put("custom", ai.isCustom());
            appObj.put("index", ai.getId());
            appObj.put("name", ai.getName());
            return appObj;
        }).forEachOrdered(appsInfo::put);
        apps.put("apps", appsInfo);
        apps.put("success", true);
        return apps.toString();
    }

    /**
     * Mirrors getCategoryUrls and also reports the category index of the application.
     */
    public final String getApplicationUrls(int app) throws JSONException {
        JSONObject json = new JSONObject();
        Collection<String> urls = MetricServerConfig.getListEditor(getIdent()).getApplicationUrls(app);
        AppSiteInfo appSiteInfo = MetricServerConfig.getListInfo(getIdent()).getApplication(app);
        if (appSiteInfo == null) {
            json.put("error", "Unable to find application with index: " + app);
        } else {
            json.put("id", appSiteInfo.getId());
            json.put("category", appSiteInfo.getCategoryIndex());
            json.put("deletable", appSiteInfo.isCustom());
            json.put("editable", appSiteInfo.isCustom());
            json.put("type", appSiteInfo.isCustom() ? "custom" : "standard");
            JSONArray jsonArray = new JSONArray();
            urls.forEach((url) -> {
                jsonArray.put(url);
            });
            json.put("urls", jsonArray);
        }
        if (!json.has("error")) {
            json.put("success", true);
        }
        return json.toString();
    }

    /**
     * Lists the content groups from the global configuration with key, label and checkbox content.
     * A JSONException is logged, and the reply then lacks "contentgroups".
     */
    public String getPredefinedContentTypes() {
        JSONObject jsonReturn = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {

            // The raw Iterator needs the cast below, and it throws ClassCastException if an
            // element is of another type.
            for (Iterator iter = cfsCfgMaster.config.getContentGroups(); iter.hasNext();) {
                utilBlockedContentGroupInfo ui = (utilBlockedContentGroupInfo) iter.next();
                JSONObject jo = new JSONObject();
                jo.put("key", ui.catIndexGet());
                jo.put("label", ui.nameGet());
                jo.put("content", ui.getContentListForCheckbox());

                jsonArray.put(jo);
            }
            jsonReturn.put("contentgroups", jsonArray);
        } catch (JSONException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getCategories", "ERROR:" + ex);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getCategories", ex);
            }
        }
        return jsonReturn.toString();
    }

    /**
     * Expects {"classes":[{"i":categoryIndex,"c":classification}, ...]}. Unknown indexes are
     * skipped, and only classifications that differ are written.
     */
    public String setCategoryClassifications(String json) {
        String methodName = "setCategoryClassifications:" + getIdent().getSerialNumber() + ":";
        try {
            JSONObject jsonReturn = new JSONObject();
            JSONObject classesSource = new JSONObject(json);
            // A missing "classes" key is reported under its own error, which is distinct from the
            // generic bad-JSON reply.
            if (!classesSource.has("classes")) {
                jsonReturn.put("error", "No classes keyword for classification data.");
                return jsonReturn.toString();
            }
            JSONArray classes = classesSource.getJSONArray("classes");
            // Writes go straight to the list plugin here, not through the list editor, and the
            // hybrid cache is not cleared.
            nativeListPluginV7 cp = MetricServerConfig.getListInfo(getIdent()).getListPlugin();

            for (int i = 0; i < classes.length(); ++i) {
                JSONObject specificClass = classes.getJSONObject(i);
                // getInt throws if "i" or "c" is missing, and that ends in the bad-JSON reply.
                // Entries already changed earlier in the loop stay changed, but no reload happens.
                CategoryInfo category = cp.getCategory(specificClass.getInt("i"));
                if (category != null) {
                    int accClass = specificClass.getInt("c");
                    // For example, {"i":12,"c":3} when category 12 is already in class 3 causes no
                    // write, no log and no rename.
                    if (accClass != category.getClassification()) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName,
                                    String.format("Changing classification %s of %s with object id %d to %s",
                                            ClassificationUtil.getName(category.getClassification()),
                                            category.getDisplayName(),
                                            category.getObjectId(),
                                            ClassificationUtil.getName(accClass)));

                        }
                        // The plugin is updated first, then renamed to its current display name,
                        // and only then is the in-memory CategoryInfo given the new class.
                        cp.setCategoryClassification(category.getIndex(), accClass);
                        cp.renameCategory(category.getIndex(), category.getDisplayName());
                        category.setClassification(accClass);
                    }
                }
            }
            // The default policy is cleared once, after all entries are applied, and before the
            // plugin reload.
            classificationManager.getInstance().clearDefaultPolicy();
            if (!reloadPlugins()) {
                jsonReturn.put("error", "Unable to reload plugins.");
            }
            if (array.getInstance().hasSecondaries()) {
                new ArraySyncSender().send(array.getInstance().arraysCommGet());
            }
            if (!jsonReturn.has("error")) {
                jsonReturn.put("success", true);
            }
            return jsonReturn.toString();

        } catch (JSONException ex) {
        }

        // Reached only when parsing or reading the request JSON threw.
        return "{ \"error\" : \"Bad JSON data\" }";
    }

    /**
     * Expects {"url":..., "sn"?:...}. Reports every list match for the URL, ordered by rank, with
     * category, block state, description, application and match method. When nothing matches, it
     * reports category 0.
     */
    public String checkUrl(String data) {

        String methodName = "checkUrl";

        try {
            JSONObject jsonSource = new JSONObject(data);
            if (!jsonSource.has("url")) {
                return "{ \"error\" : \"No URL to check\" }";
            }
            // The URL is lower-cased once, and that form is used for matching, for the block check
            // and in the reply.
            String url = jsonSource.getString("url").toLowerCase();
            // An optional serial number switches the lookup to another product's lists and policy.
            ProductType ident = jsonSource.has("sn") ? ProductType.fromSerialNumber(jsonSource.getString("sn")) : getIdent();
            JSONObject jsonReturn = new JSONObject();

            nativeListPluginV7 cp = MetricServerConfig.getListInfo(ident).getListPlugin();
            if (cp == null) {
                return "{ \"error\" : \"Unable to load native v7 list plugin\" }";
            }
            MatchInfo[] info = cp.getMatchInfo(url);

            // Block state always comes from the "Default" BLOCK policy. When that policy is null,
            // "blockorallow" is left out of every match.
            policyDataBlock pdb = MetricServerConfig.getPolicyStore(ident, "BLOCK").get("Default");

            JSONArray matches = new JSONArray();
            if ((info != null) && (info.length > 0)) {
                // Matches ordered by rank, highest first; list type 4 is skipped
                TreeMap<Integer, MatchInfo> map = new TreeMap<>(Collections.reverseOrder());
                // Keyed by rank in descending order, so matches that share a rank keep only the
                // last one seen.
                for (int i = 0; i < info.length; ++i) {
                    if (info[i].listTypeGet() != 4) {
                        map.put(info[i].rankGet(), info[i]);
                    }
                }
                Collection<MatchInfo> values = map.values();

                for (MatchInfo mi : values) {
                    JSONObject match = mi.toJSON();
                    int categoryIndex = mi.categoryIndexGet();
                    // isCategoryBlocked is given both the category and the URL, and its result is
                    // written as a string.
                    if (pdb != null) {

                        match.put("blockorallow", pdb.isCategoryBlocked(categoryIndex, url).toString());
                    }

                    CategoryInfo category = cp.getCategory(categoryIndex);
                    if (category == null) {
                        match.put("category", "ERROR: Category index " + categoryIndex + " not found!");
                        matches.put(match);
                        continue;
                    }
                    match.put("category", category.getDisplayName());
                    match.put("objectid", category.getObjectId());

                    // A category-0 match is kept only if it would be the first entry, and its
                    // description is cut after the first period. For example, "Unrated sites. More
                    // text" becomes "Unrated sites.".
                    if (mi.categoryIndexGet() == 0) {
                        // Error entries for unknown categories also count here, so an unknown
                        // index ranked above category 0 causes that match to be dropped.
                        if (matches.length() > 0) {
                            continue;
                        } else {
                            // Only the first sentence of the description
                            String description = category.getDescription();
                            int dotIndex = description.indexOf(".");
                            if (-1 != dotIndex) {
                                match.put("description", description.substring(0, dotIndex + 1));
                            } else {
                                match.put("description", description);
                            }

                        }
                    } else if (categoryIndex < CUSTOM_CATEGORY_START_INDEX) {
                        // Standard categories, meaning indexes 1 to 999, show their full
                        // description.
                        match.put("description", category.getDescription());
                    } else {
                        // Custom category
                        match.put("description", "User-created category");
                    }

                    // Only a positive tag index refers to an application; the nested name is used
                    // when the plugin knows that app.
                    if (mi.tagIndexGet() > 0) {
                        AppSiteInfo app = cp.getAppSite(mi.tagIndexGet());
                        if (app != null) {
                            match.put("app", getAppSiteName(app));
                        }
                    }
                    match.put("classification", ClassificationUtil.getName(category.getClassification()));
                    match.put("method", listNativeInterface.getListName(mi.listTypeGet()));
                    matches.put(match);
                }
                map.clear();
            }

            // The fallback always uses category 0 and list name 1, and it carries no "app" field.
            if (matches.length() == 0) { // no match: fall back to category 0
                JSONObject match = new JSONObject();
                int categoryIndex = 0;
                if (pdb != null) {

                    match.put("blockorallow", pdb.isCategoryBlocked(categoryIndex, url).toString());
                }

                CategoryInfo category = cp.getCategory(categoryIndex);
                if (category == null) {
                    match.put("category", "ERROR: Category index " + categoryIndex + " not found!");
                } else {
                    match.put("category", category.getDisplayName());
                    match.put("description", category.getDescription());
                        match.put("classification", ClassificationUtil.getName(category.getClassification()));
                    match.put("method", listNativeInterface.getListName(1));
                }
                matches.put(match);
            }
            jsonReturn.put("url", url);
            jsonReturn.put("matches", matches);
            jsonReturn.put("success", "1");
            return jsonReturn.toString();

        } catch (Exception ex) {
            // Any failure, including a null plugin from an unknown serial number, is logged with
            // its cause and returned as {"error": exception text}.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR:Check URL-Submit.");
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, ex);
                if (ex.getCause() != null) {
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, ex.getCause());
                }
            }
            return new JSONObject().put("error", ex.toString()).toString();
        }
    }

    /**
     * Builds the name from the outermost parent inward. For example, "Chat" under "Messenger"
     * under "Social" becomes "Social - Messenger - Chat". It returns null for a null app.
     */
    private String getAppSiteName(AppSiteInfo app) {
        if (app != null) {
            String name = app.getName();
            Optional<AppSiteInfo> parent = app.getParent();
            // The loop ends only when getParent() returns an empty Optional.
            while (parent.isPresent()) {
                String parentName = parent.get().getName();
                name = parentName + " - " + name;
                parent = parent.get().getParent();
            }
            return name;
        }
        return null;
    }

    /**
     * Shared by every editing method; a false return from the plugin becomes the "Unable to reload
     * plugins." error.
     */
    private boolean reloadPlugins() {
        return MetricServerConfig.getListInfo(getIdent()).getListPlugin().reloadCustomEntriesAndCategories();
    }

    /**
     * Reports the plugin's isOk() for this ident.
     */
    public boolean isListLoaded() {
        return MetricServerConfig.getListInfo(getIdent()).getListPlugin().isOk();
    }

    /**
     * Reads a stored JSON array string from customer data, and reports "reportavailable" false
     * with an empty array when the value is null or empty.
     */
    public String conversionReportAvailable() {
        JSONObject jsonReturn = new JSONObject();
        String policyData = MetricServerConfig.getConfigValue(getIdent(), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KVCONVERSION_REPORT");
        if (policyData == null || policyData.isEmpty()) {
            jsonReturn.put("reportavailable", false);
            jsonReturn.put("policydata", new JSONArray());
        } else {
            jsonReturn.put("reportavailable", true);
            // JSONArray throws JSONException out of this method when the stored text is not a JSON
            // array.
            JSONArray jsonVals = new JSONArray(policyData);
            jsonReturn.put("policydata", jsonVals);
        }
        jsonReturn.put("success", true);

        return jsonReturn.toString();
    }

    /**
     * Reads the global plugin configuration, not one tied to this ident. It reports -1 and false
     * when that configuration is absent.
     */
    public String getListVersion() {
        JSONObject jsonReturn = new JSONObject();
        pluginCfgData cfgData = listhackInterface.getInstance().getPluginCfgData();
        if (cfgData != null) {
            jsonReturn.put("version", cfgData.getListVersion());
            jsonReturn.put("sessions", cfgData.sessionReportingGet());
        } else {
            jsonReturn.put("version", -1);
            jsonReturn.put("sessions", false);
        }
        jsonReturn.put("success", true);
        return jsonReturn.toString();
    }

    /**
     * Expects {"version":int,"sessions":boolean}. It rewrites the download URLs to the new version
     * path, stores the session flag, applies and saves the config, and flags a repair when the
     * version changed.
     */
    public String setListVersion(String data) {
        String methodName = "setListVersion";
        JSONObject json = new JSONObject();
        JSONObject jsonSource;
        int listVersion = 0;
        int newListVersion = 0;
        boolean newSessions;
        try {
            jsonSource = new JSONObject(data);
            newListVersion = jsonSource.getInt("version");
            newSessions = jsonSource.getBoolean("sessions");
        } catch (Throwable ex) {
            // Any failure here, including a missing "sessions" key, is reported with this same
            // message.
            json.put("error", "Version Not-a-Number");
            return json.toString();
        }

        // Only the values 9 and 10 are accepted.
        if (newListVersion != 9 && newListVersion != 10) {
            json.put("error", "Not a valid list version: " + newListVersion);
            return json.toString();
        }
        pluginCfgData cfgData = listhackInterface.getInstance().getPluginCfgData();
        if (cfgData == null) {
            json.put("error", "List not configured. Try Repair list.");
            return json.toString();
        }
        listVersion = cfgData.getListVersion();
        // When neither the version nor the session flag changed, nothing is written, and success
        // is still returned.
        if (listVersion != newListVersion || newSessions != cfgData.sessionReportingGet()) {
            String toReplace = "/v%d/";
            // Swaps the version path segment. For example, switching 9 to 10 turns ".../v9/list"
            // into ".../v10/list". A URL without "/v9/" is left as is.
            String url = cfgData.remoteUrlGet().replace(String.format(toReplace, listVersion), String.format(toReplace, newListVersion));
            String ftp = cfgData.remoteFtpGet().replace(String.format(toReplace, listVersion), String.format(toReplace, newListVersion));
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(CURRENT_CLASS_NAME, methodName, "Changing HTTP: " + url);
                AppLogger.getInstance().debug(CURRENT_CLASS_NAME, methodName, "Changing FTP: " + ftp);
            }
            cfgData.remoteUrlSet(url);
            cfgData.remoteFtpSet(ftp);
            cfgData.sessionReportingSet(newSessions);
            // Changes are applied first, and then saved with save(cfgData) further below.
            ListConfigManager.getInstance().applyChanges();
            if (listVersion != newListVersion) {
                // Run repair.

                try {
                    // Creates the plugin's repair marker file. An existing file or an IOException
                    // does not stop the save, and the reply still reports success.
                    new File(nativeListPluginV7.REPAIR_FILE).createNewFile();
                } catch (IOException ex) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "Exception switching list versions: " + ex.getMessage());
                    }
                }

            }
            // Persist it.
            ListConfigManager.getInstance().save(cfgData);
        }

        json.put("success", true);

        return json.toString();
    }

    /**
     * Reads the third-party sync flag from customer data, which defaults to false.
     */
    public String getThirdPartyConfiguration() {
        JSONObject json = new JSONObject();
        json.put("thirdparty_category_sync", MetricServerConfig.getBoolean(getIdent(), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_THIRDPARTY_CATEGORY_SYNC_ENABLED", false));
        json.put("success", true);

        return json.toString();
    }

    /**
     * The flag is stored first. Enabling then schedules a new sync task, and disabling cancels the
     * scheduler entry by the fixed name "Metric Category Sync Timer Task".
     */
    public String setThirdPartyConfiguration(boolean enable) {
        JSONObject json = new JSONObject();

        MetricServerConfig.setBoolean(getIdent(), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_THIRDPARTY_CATEGORY_SYNC_ENABLED", enable);
        json.put("success", true);
        if (enable) {
            MetricServerConfig.getScheduler().schedule(new ThirdPartyCategorySyncTask(getIdent()));
        } else {
            MetricServerConfig.getScheduler().cancel("Metric Category Sync Timer Task");
        }

        return json.toString();
    }

    /**
     * Runs one sync right away on the calling thread. The listener fills the reply, which becomes
     * {"error","trace"} or {"success","numberofcategoriesadded"}.
     */
    public String syncThirdPartyCategories() {
        final JSONObject returnValue = new JSONObject();
        // returnValue is final because the anonymous listener writes into it from its callbacks.
        ThirdPartyCategorySyncTask task = new ThirdPartyCategorySyncTask(getIdent(), new ThirdPartyCategorySyncTask.ResultListener() {

            @Override
            public void setError(String error, String data) {
                returnValue.put("error", error);
                returnValue.put("trace", data);
            }

            @Override
            public void setNumberOfEntries(int entries) {
                returnValue.put("success", true);
                returnValue.put("numberofcategoriesadded", entries);
            }
        });
        // doTask runs synchronously here, so the listener has run by the time the reply is
        // serialized. If neither callback fires, the reply is "{}".
        task.doTask();

        return returnValue.toString();
    }

    /**
     * Queries the distinct non-empty "category" values recorded from the reporting window start up
     * to one month past now, with at most 10000 entries.
     */
    public static Collection<DistinctValuesQuery.Entry> getDistinctCategories(ProductType pt) throws Exception {
        // The window in months is capped at 12, with 3 when the setting is unset. For example, a
        // setting of 24 gives 12 and a setting of 6 gives 6.
        int reportingMonthsLimit = Math.min(12, MetricServerConfig.getInt(pt, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "REPORTING_LOW_LIMIT", 3));
        // The window is computed in the company's server time zone. The end is also one month
        // ahead of now, which covers entries with future timestamps.
        ZonedDateTime earliest = ZonedDateTime.now(MetricServerConfig.getCompanyConfig(pt).getServerConfiguration()).minusMonths(reportingMonthsLimit);
        // The DEFAULT product queries the "" group, and any other product queries its own serial
        // number.
        String group = pt.equals(ProductType.DEFAULT) ? "" : pt.getSerialNumber();
        DistinctValuesQuery builder = new DistinctValuesQuery(group, "category");
        return builder.setLimit(10000)
                .setRange(earliest, ZonedDateTime.now(MetricServerConfig.getCompanyConfig(pt).getServerConfiguration()).plusMonths(1))
                .setIncludeEmpty(false)
                .call();
    }

}
