/*
 * Declares what every URL list engine offers: starting and stopping the standard and custom lists,
 * a status code and its message, loading entries directly, matching URLs and reading categories,
 * tags and list dates. The list must be started before URLs are matched against it. The int
 * results of the start, stop and load methods are the status codes below.
 */
package wc.utils.list.exp;

import java.util.Collection;

import unnamed.InitContext;

/**
 * A URL list engine. Status codes: 0 OK, 1 error, 2 not initialized, 5 warning, 6 not found. List
 * types: 1 standard, 2 custom, 3 Asia, 4 policies. The key names the product whose custom and
 * policy entries are meant.
 */
public interface IList {

    void startCustomList();

    int stopCustomList();

    /**
     * The context supplies the data directory and the serial that the list is read with.
     */
    int startList_locked(InitContext context);

    int reloadList_locked();

    int stopList_locked();

    int getStatus();

    int getStatus_locked();

    String getListErrorMessage(int code);

    String getListErrorMessage_locked(int code);

    /**
     * Replaces the entries of a list type: mappings are the URL entries, catDefs and appDefs the
     * category and application definitions, one a line.
     */
    int loadListDirect_locked(String mappings, String catDefs, String appDefs, int listType, String key);

    /**
     * @return the category index of the URL's first match, 0 when none
     */
    int getMatch(String url, String key);

    /**
     * @return 1 when the URL matches a policy entry of the grouping, else 0
     */
    int getPolicyMatch(String url, int grouping, String key);

    /**
     * Returns every entry of the given list type that the URL matched, each with its rank.
     */
    MatchInfo[] getMatchInfo(int listType, String url, String key);

    /**
     * @return the date of the newest list of the type, in milliseconds; 0 when there is none
     */
    long getLastListDateLong(int listType);

    Iterable<CategoryInfo> getCategories_locked();

    Collection<AppSiteInfo> getAppSites_locked();

    void setSerialNumber(String serialNumber);

    void setEmbeddedUrlChecking_locked(boolean value);

    boolean getEmbeddedUrlChecking_locked();

    void setAsiaListInUse_locked(boolean value);

    boolean getAsiaListInUse_locked();
}
