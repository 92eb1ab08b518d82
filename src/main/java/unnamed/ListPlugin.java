/*
 * Contract of a URL list plugin. It covers the lifecycle (startup, update, reload, shutdown) and
 * looking up URLs and requests into categories and application sites. It also covers supplemental
 * URLs per category and the status and age queries. LookupResult is the pair that lookupUrl
 * returns.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wc.utils.list.exp.AppSiteInfo;

/**
 * A URL list plugin: it loads a list archive, categorizes URLs, keeps the customer's
 * supplemental URLs and reports the list's status and age.
 */
public interface ListPlugin {

    /**
     * The category and the application site a URL was found in; either may be null.
     */
    final class LookupResult {
        /**
         * Both fields are final and set only in the constructor, so the result itself never
         * changes after it is built.
         */
        private final Category category;
        private final AppSiteInfo appSite;

        public LookupResult(Category category, AppSiteInfo appSite) {
            this.category = category;
            this.appSite = appSite;
        }

        public Category getCategory() {
            return category;
        }

        public AppSiteInfo getAppSite() {
            return appSite;
        }
    }

    void addSupplementalUrl(Category category, String urlString, boolean needsLock);

    Integer convertStandardToPlusPositiveIndex(int aCatIndex);

    Collection<Category> getCategories();

    Collection<AppSiteInfo> getAppSites();

    LookupResult lookupUrl(String urlString);

    Category getCategory(UrlRequest request);

    long getLastDate();

    String getPluginDescription();

    String getPluginName();

    String getPluginVendor();

    String getPluginVersion();

    boolean getProtocols(String aListFileLoc, String aOutputLoc);

    List<String> getSupplementalUrlsForCategory(Category category);

    /**
     * The signature uses the concrete ArrayList, so every implementation must return that type.
     */
    ArrayList<String> getTestUrls();

    boolean isAnyUrls(Category category);

    boolean isAsia();

    boolean isError();

    boolean isErrorAge(int status);

    boolean isErrorNotFound(int status);

    boolean isErrorNotInitialized(int status);

    boolean isOk();

    boolean isWarning();

    int listAgeGet();

    int listStatusGet();

    String listStatusMessageGet();

    boolean loadCategoryNames();

    boolean loadApplications();

    void loadProperties();

    long numberOfUrlsGet(Category category);

    /**
     * ListUpdateJob calls reload only after update returned true, and both must return true for an
     * install to count.
     */
    boolean reload();

    void removeAllSupplementalUrlsForCategory(Category category);

    boolean shutdown();

    boolean startup(String aListFile, boolean aKeepListSerial, String aSerialNumber);

    /**
     * ListUpdateJob passes the downloaded archive as tempFileLoc and the data.war in the same
     * folder as finalFileLoc.
     */
    boolean update(String tempFileLoc, String finalFileLoc);
}
