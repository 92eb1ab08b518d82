package wc.utils.list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import unnamed.ListPlugin;
import unnamed.Category;
import unnamed.UrlRequest;
import unnamed.MetricServerConfig;
import unnamed.AppLogger;
import unnamed.ProductType;
import unnamed.DomainHitCounter;
import unnamed.InitContextFactory;
import unnamed.ListFileLoader;
import unnamed.HeaderReader;
import unnamed.DomainHitList;
import unnamed.WildDomainHitList;
import unnamed.SupplementalUrlList;
import unnamed.TimeUtil;
import unnamed.FileUtil;
import unnamed.WarMerger;
import unnamed.SiteListParser;

import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.exp.CategoryInfo;
import wc.utils.list.exp.IList;
import wc.utils.list.exp.MatchInfo;
import wc.utils.list.exp.PojoListFacade;
import wc.utils.list.exp.listNativeInterface;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;
import wc.utils.war.warFileHandler;

public class nativeListPluginV7 implements ListPlugin {

    /**
     * This class' name.
     */
    private static String CURRENT_CLASS_NAME = nativeListPluginV7.class.getSimpleName();

    /**
     * The human-readable plugin name that will be displayed in the UI.
     */
    public static final String NAME = "Standard Wavecrest URL List";

    /**
     * Absolute path to the file used to signal data repair in the data
     * directory.
     */
    public static final String REPAIR_FILE = new StringBuilder().append(utilProductPaths.getPluginDirectory()).append(utilProductPaths.getFileSeparator()).append("data").append(utilProductPaths.getFileSeparator()).append("repair.bin").toString();

    /**
     * The version number of this plugin.
     */
    private static final String VERSION = "7.0";

    /**
     * The name of the organization that is providing this plugin.
     */
    private static final String VENDOR = "Wavecrest Computing";

    /**
     * Category proerty filename for broswer categories, one property per
     * category (shortCategoryName).
     */
    private static final String PROP_CATEGORY_NAMES = "propCategoryNamesBrowser";

    /**
     * Category proerty filename for report categories, one property per
     * category (shortCategoryName).
     */
    private static final String PROP_CATEGORY_NAMES_REPORT = "propCategoryNamesReports";

    /**
     * Category proerty filename for categories descriptions, one property per
     * category (shortCategoryName).
     */
    private static final String PROP_CATEGORY_DESCRIPTIONS = "propCategoryDescriptions";

    /**
     * Category proerty filename for categories URLs, one property per category
     * (shortCategoryName).
     */
    private static final String PROP_URL_FILENAMES = "propCategoryUrlFile";

    /**
     * Category proerty file location.
     */
    private static final String PROP_DIR = "/wc/utils/list/STANDARD/props/";

    /**
     * The pointer to the native list code.
     */
    private IList nativeList;

    /**
     * The number of days to display warning messages before the list expiries.
     */
    private static int warningDays = 30;

    /**
     * The number of days to display error messages before the list expiries.
     */
    private static int errorDays = 45;

    /**
     * The complete set of all category for this list.
     */
    private HashMap<Integer, Category> categories = new HashMap<>(200);

    /**
     * The set of all custom category for this list.
     */
    private HashMap<Integer, Category> customCategories = new HashMap<>(200);

    /**
     * The set of all application sites for this list.
     */
    private Map<Integer, AppSiteInfo> appsites = new HashMap<>();

    /**
     * Contains the last return code from the loading the list; -1 implies the
     * procedure has not been run yet.
     */
    private int startListReturnCode = -1;

    /**
     * If true the startList method has completed. This value needs to be
     * volatile to allow updates to be seen by different threads.
     */
    private volatile boolean startListDone = false;

    /**
     * Value returned when the list age cannot be determined.
     */
    private static final int LIST_AGE_NOT_LOADED = 0;

    /**
     * If != null contains the location of the embedded list file.
     */
    private String listFile = null;

    /**
     * The directory containing the properties.
     */
    private String propDir = null;

    /**
     * Return code from the pointer to the list when there is a critcal section
     * error.
     */
    private static final int START_LIST_FATAL_CRIT_SECTION_ERR = 13;

    /**
     * The identification key for this plugin instance.
     */
    private ProductType identKey;

    /**
     * Determines if the old legacy list library should be used or the new one.
     * The new one is the default.
     */
    private static final boolean USE_LEGACY = Boolean.parseBoolean(System.getProperty("wc.list.legacydll", "false"));

    /**
     * The source for all the custom entries: supplemental urls, policy entries,
     * and custom categories.
     */
    private final DomainHitCounter customCategoriesList;

    /**
     * Unique identifier given to all the url hit entries.
     */
    private int hitEntryGrouping = -1;

    /**
     * Unique identifier given to all the exclude entries.
     */
    private int excludeEntryGrouping = -1;

    /**
     * If true the list plugin is being used by a simplified application;
     * otherwise it is operating within a larger deployment. For the most part
     * this is used to hide minor details.
     */
    private boolean standAlone = false;

    /**
     * Constructor.
     *
     * @param aIdentKey The unique identifier for data instantiation.
     * @param entries The set of all the customizations that will be included in
     * the list.
     */
    public nativeListPluginV7(ProductType aIdentKey, DomainHitCounter entries) {
        // identKey is required because every lookup and log name uses it. entries is not checked
        // here.
        if (null == aIdentKey) {
            throw new NullPointerException();
        }
        this.identKey = aIdentKey;
        customCategoriesList = entries;

        // The data directory must exist, and any repair cleanup must finish, before the native
        // list object is created and starts its custom list on that directory.
        FileUtil.ensureDirectory(utilProductPaths.createPluginPath("data"));
        checkCleanDataDirectory();
        // Chosen once per process from the wc.list.legacydll system property, read at class load.
        nativeList = USE_LEGACY ? new listNativeInterface() : new PojoListFacade();
        // Load all the custom categories and entries.
        nativeList.startCustomList();
    }

    /**
     * Constructor.
     */
    public nativeListPluginV7() {
        this(ProductType.getDefault(), MetricServerConfig.forProduct(ProductType.getDefault()));
    }

    /**
     * If set to true the list is being used in a stand alone application and
     * some minor details are hidden.
     *
     * @param standAlone To denote this list is being used by a stand alone
     * application.
     */
    public void setStandAlone(boolean standAlone) {
        this.standAlone = standAlone;
    }

    /**
     * If the repair marker file exists, delete all the files in the data
     * directory.
     */
    private void checkCleanDataDirectory() {
        // repair.bin lives inside the data directory it triggers cleaning of, so it is deleted
        // along with the rest and the cleanup runs only once. Non-empty subdirectories are not
        // removed by File.delete, which signals most failures by returning false rather than
        // throwing.
        if (new File(REPAIR_FILE).exists()) {
            for (File file : new File(new StringBuilder().append(utilProductPaths.getPluginDirectory()).append(utilProductPaths.getFileSeparator()).append("data").toString()).listFiles()) {
                try {
                    file.delete();
                } catch (SecurityException s) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, "cleanDataDirectory", new StringBuilder().append("ERROR: Unable to delete (").append(file.getName()).append(").").append(s).toString());
                    }
                }
            }
        }
    }

    /**
     * Add a new url entry to a category.
     *
     * @param category The category for the supplemental url.
     * @param urlString The url path. May contain a '*' wildcard character at
     * the end.
     */
    @Override
    public void addSupplementalUrl(Category category, String urlString, boolean needsLock) {
        // needsLock is not used. The category is identified by its index.
        customCategoriesList.addUrl(category.getIndex(), urlString, -1);
    }

    /**
     * Add a new category to this list.
     *
     * @param aName The name of the category (with no parent relationship)
     * @return The category id for the specified category.
     */
    public int addNewCategory(String aName) {
        return customCategoriesList.addCategory(aName);
    }

    /**
     * Removes the specified custom category from the list.
     *
     * @param aCatIndex The value of the category to remove.
     * @return The result of the removal.
     */
    public boolean removeCategory(int aCatIndex) {
        return customCategoriesList.removeCategory(aCatIndex);
    }

    /**
     * Rename the custom category from the list.
     *
     * @param aCatIndex The value of the category to rename.
     * @param newCatName The new category name.
     * @return The result of the rename.
     */
    public boolean renameCategory(int aCatIndex, String newCatName) {
        return customCategoriesList.renameCategory(aCatIndex, newCatName);
    }

    /**
     * Sets the classification of the specified category.
     *
     * @param catID The index of the category to change.
     * @param classification The new classificaion id.
     */
    public void setCategoryClassification(int catID, int classification) {
        customCategoriesList.setClassification(catID, classification);
    }

    /**
     * Does nothing.
     *
     * @param aCatIndex The category index.
     * @return Always -1.
     */
    @Override
    public Integer convertStandardToPlusPositiveIndex(int aCatIndex) {
        return -1;
    }

    /**
     * Returns the set of all categories.
     *
     * @return A collection of categories.
     */
    @Override
    public Collection<Category> getCategories() {
        // This is a live view of the map, so its contents change when loadCategoryNames clears and
        // refills it.
        return categories.values();
    }

    /**
     * Returns the set of all application sites.
     *
     * @return A collection of appsites.
     */
    @Override
    public Collection<AppSiteInfo> getAppSites() {
        return appsites.values();
    }

    @Override
    public ListPlugin.LookupResult lookupUrl(String urlString) {
        // With no matches, both the category and the app site are null. The category comes from
        // the first match only.
        Category category = null;
        AppSiteInfo info = null;
        MatchInfo[] matches = getMatchInfo(urlString);
        if (matches.length > 0) {
            category = categories.get(matches[0].categoryIndexGet());
            info = appsites.get(getAppSiteIndex(matches));
        }
        return new LookupResult(category, info);
    }

    /**
     * Returns the tag index of the first match whose tag is positive, or 0 when none is. lookupUrl
     * then reads app site 0, which is null unless a site has id 0.
     */
    private int getAppSiteIndex(MatchInfo[] matchInfo) {
        for (MatchInfo info : matchInfo) {
            if (info.tagIndexGet() > 0) {
                return info.tagIndexGet();
            }
        }
        return 0;
    }

    /**
     * Returns the category for the specified request.
     *
     * @param request requesting category for
     * @return category for the request
     */
    @Override
    public Category getCategory(UrlRequest request) {
        int catIndex = 0;
        // When the list libraries failed to link, the native list is not queried and the default
        // category at index 0 is returned.
        if (!listNativeInterface.LINK_ERROR) {
            catIndex = nativeList.getMatch(request.getUrl(), identKey.getKey());
        }
        return categories.get(catIndex);
    }

    public Category getCategory(int aCatIndex) {
        return categories.get(aCatIndex);
    }

    public AppSiteInfo getAppSite(int aAppSiteIndex) {
        // Any missed id triggers a full application reload. An id that is still unknown after the
        // reload returns null, and each later lookup reloads again.
        if (!appsites.containsKey(aAppSiteIndex)) {
            loadApplications();
        }
        return appsites.get(aAppSiteIndex);
    }

    /**
     * gets if the provided url is in the exclude list
     *
     * @param aUrl checked against URL list
     *
     * @return true if the url is in the exclude list; otherwise false.
     */
    public boolean isExcludeMatch(String aUrl) {
         // -1 means no exclude grouping has been loaded, and the native call is skipped. The
         // native code reports a match as 1.
         return excludeEntryGrouping != -1 && nativeList.getPolicyMatch(aUrl, excludeEntryGrouping, identKey.getKey()) == 1;
    }

    /**
     * gets if the provided url is in the hit list
     *
     * @param aUrl checked against URL list
     *
     * @return true if the url is in the hit list; otherwise false.
     */
    public boolean isHitMatch(String aUrl) {
        // -1 means no hit grouping has been loaded, and the native call is skipped.
        return hitEntryGrouping != -1 && nativeList.getPolicyMatch(aUrl, hitEntryGrouping, identKey.getKey()) == 1;
    }
    /**
     * gets if the provided url matches the specified list
     *
     * @param aUrl checked against URL list
     * @param aListType from {@link ListPlugin}.
     *
     * @return true if the specified url matches any of the specified listType;
     * otherwise false.
     */
    public boolean isPolicyMatch(String aUrl, int aListType) {
        boolean isMatch = false;
        // aListType is passed straight to the native code as the grouping or list id. There is no
        // -1 guard here.
        isMatch = nativeList.getPolicyMatch(aUrl, aListType, identKey.getKey()) == 1;
        return isMatch;
    }

    /**
     * Calls the default method that will find the list creation date.
     *
     * @return The list creation date, 0 on error.
     */
    @Override
    public long getLastDate() {
        // List type 1 is "Standard" (see getListTypeName).
        return getLastDate(1);
    }

    /**
     * Returns the list creation date.
     *
     * @return The list creation date, 0 on error or the list has not been
     * created.
     */
    public long getLastDate(int aListType) {
        // Returns 0 before startup has run, which computAgeDifference treats as "no date".
        if (!startListDone) {
            return 0L;
        }
        return nativeList.getLastListDateLong(aListType);
    }

    /**
     * @return The product description.
     */
    @Override
    public String getPluginDescription() {
        return new StringBuilder().append(NAME).append(" ").append(VERSION).toString();
    }

    /**
     * @return The product name.
     */
    @Override
    public String getPluginName() {
        return NAME;
    }

    /**
     * @return The vendor name.
     */
    @Override
    public String getPluginVendor() {
        return VENDOR;
    }

    /**
     * @return The version number.
     */
    @Override
    public String getPluginVersion() {
        return VERSION;
    }

    /**
     * Exports the protocol data from the list.
     *
     * @param aListFileLoc The list location.
     * @param aOutputLoc The location of the extracted data.
     * @return true if extracted, otherwise false.
     */
    @Override
    public boolean getProtocols(String aListFileLoc, String aOutputLoc) {
        // A null archive path returns false. The result becomes true once any protocols.xml entry
        // has been extracted, and stays true even if a later entry then throws.
        boolean returnVal = false;
        String methodName = "getProtocols";
        if (aListFileLoc != null) {
            warFileHandler warFile = null;
            try {
                warFile = new warFileHandler(aListFileLoc);
                for (String file : warFile.dumpFileListing(null)) {
                    if (file.endsWith("protocols.xml")) {
                        // Every matching entry is written to the same output path, so the last one
                        // extracted wins.
                        extractFile(file, aOutputLoc, warFile);
                        returnVal = true;
                    }
                }
            } catch (IOException ioe) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, ioe);
                }
            } finally {
                if (warFile != null) {
                    try {
                        warFile.close();
                    } catch (Exception e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("ERROR: Closing list file(").append(listFile).append("). ").append(e).toString());
                        }
                    }
                }
            }
        }
        return returnVal;
    }

    @Override
    public List<String> getSupplementalUrlsForCategory(Category category) {
        ArrayList<String> lines = new ArrayList<>();
        // Returns a new list, so callers may modify it without touching the customizations.
        lines.addAll(customCategoriesList.getUrls(category.getIndex()));
        return lines;
    }

    /**
     * Gets a list of urls that are known to be of some category.
     *
     * @return the urls as a list of strings.
     */
    @Override
    public ArrayList<String> getTestUrls() {
        ArrayList<String> lines = new ArrayList<>(100);
        lines.add("http://www.cyfin.com/");
        lines.add("http://www.playboy.com/");
        lines.add("http://www.hustler.com/");
        lines.add("http://www.whitepride.com/");
        lines.add("http://www.thejets.org/");
        lines.add("http://mail.google.com/");
        lines.add("http://talkgadget.google.com/");
        lines.add("http://www.erowid.org/");
        lines.add("http://www.virtualvegas.com/");
        lines.add("http://www.games.com/");
        lines.add("http://www.nbc.com/");
        lines.add("http://www.dilbert.com/");
        lines.add("http://mail.yahoo.com/");
        lines.add("http://www.togetherdating.com/");
        lines.add("http://www.datalounge.com/");
        lines.add("http://www.artwell.com/");
        lines.add("http://www.cnnfn.com/");
        lines.add("http://www.nytimes.com/");
        lines.add("http://www.dejanews.com/");
        lines.add("http://www.monster.com/");
        lines.add("http://www.expedia.com/");
        lines.add("http://www.1800sendsilk.com/");
        lines.add("http://www.onlinesexaddict.com/");
        lines.add("http://www.weeklybikinis.com/");
        lines.add("http://www.mp3.com/");
        lines.add("http://www.anonymizer.com/");
        lines.add("http://animalsunion.com/");
        lines.add("http://searchengine-ranking.com/");
        lines.add("http://crackle.com/");
        lines.add("http://allcracks.net/");
        lines.add("http://jellymuffin.com/");
        lines.add("http://funnychill.com/");
        lines.add("http://funnychill.com/jobs/index.html");
        lines.add("http://www.NOT_CATEGORIZED.com/");
        return lines;
    }

    /**
     * The WaveCrest list does not have an any category.
     *
     * @param category check for presence
     * @return true always..
     */
    @Override
    public boolean isAnyUrls(Category category) {
        return true;
    }

    /**
     * Returns True if all of the ASIA lists were loaded, otherwise false.
     *
     * @return if asia is in use.
     */
    @Override
    public boolean isAsia() {
        return getAsiaListInUse();
    }

    /**
     * Return true if there is an error in the list status.
     *
     * @return True if there is an error.
     */
    @Override
    public boolean isError() {
        return listStatusGet() >= 1000;
    }

    /**
     * Returns true if the specified status is a list aging error; otherwise
     * false.
     *
     * @param status check for presence
     * @return true if expired.
     */
    @Override
    public boolean isErrorAge(int status) {
        return status == 1003;
    }

    /**
     * Returns true if the specified status is a list not being found error;
     * otherwise false.
     *
     * @param status check for not found.
     * @return true if not found.
     */
    @Override
    public boolean isErrorNotFound(int status) {
        return status == 1001;
    }

    /**
     * returns true if the specified status is a list not initialized error;
     * otherwise false.
     *
     * @param status check for init error
     * @return true if the list was not initialized.
     */
    @Override
    public boolean isErrorNotInitialized(int status) {
        return status == 1002;
    }

    /**
     * If all lists are loaded properly returns true; otherwise false.
     *
     * @return all lists are loaded.
     */
    @Override
    public boolean isOk() {
        return listStatusGet() == 0;
    }

    /**
     * If the list is out of date returns true; otherwise false.
     *
     * @return if the list is over due
     */
    @Override
    public boolean isWarning() {
        int status = listStatusGet();
        return status >= 1 && status < 1000;
    }

    /**
     * Computes the age of the list in days.
     *
     * @param listCreationDate The list creation date.
     * @return The age of the list in days, or -1 if it has not been loaded.
     */
    private int computAgeDifference(long listCreationDate) {
        // Returns -1 only for a zero creation date. Otherwise it is whole days elapsed minus 2,
        // floored at 0. For example, 10 days old gives 8, 1 day old gives 1, and a future date
        // gives 0.
        int returnValue = -1;
        if (listCreationDate != 0) {
            returnValue = Long.valueOf((System.currentTimeMillis() - listCreationDate) / TimeUtil.MILLIS_PER_DAY).intValue();
            if (returnValue >= 2) {
                returnValue -= 2;
            } else if (returnValue < 0) {
                // If the list date is in the future, do not report negative value.
                returnValue = 0;
            }
        }
        return returnValue;
    }

    /**
     * Calls the default method that will find the list age.
     *
     * @return The age of the list in days, or 0 if it has not been loaded.
     */
    @Override
    public int listAgeGet() {
        if (!startListDone) {
            return LIST_AGE_NOT_LOADED;
        }
        return listAgeGet(1);
    }

    /**
     * Computes the amount of time since the list creation data in days.
     *
     * @return The age of the list in days, or -1 if it has not been loaded.
     */
    public int listAgeGet(int aListType) {
        // Before startup this returns LIST_AGE_NOT_LOADED (0), not -1. After startup, a zero list
        // date from the native code yields -1 through computAgeDifference.
        if (!startListDone) {
            return LIST_AGE_NOT_LOADED;
        }
        int returnValue = computAgeDifference(getLastDate(aListType));
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(CURRENT_CLASS_NAME, new StringBuilder().append("listAgeGet:").append(identKey.getName()).append(":").toString(), new StringBuilder().append(listNativeInterface.getListName(aListType)).append(":").append(TimeUtil.formatDate(getLastDate(aListType))).append("->").append(returnValue).toString());
        }
        return returnValue;
    }

    /**
     * Computes the status of the list. The native list status and the age of
     * the list are considered when evaluating the returned status.
     *
     * @return The status code.
     */
    @Override
    public int listStatusGet() {
        // 1002 is the "not initialized" code tested by isErrorNotInitialized.
        if (!startListDone) {
            return 1002;
        }

        // Status ranges used by the is* methods: 0 is OK, 1 to 999 is a warning, and 1000 or more
        // is an error. An unrecognised native status keeps the default of 1000, so isError reports
        // it.
        int returnValue = 1000;

        int status = nativeList.getStatus_locked();
        switch (status) {
            case 0:
                returnValue = 0;
                break;
            case 1:
                returnValue = 1000;
                break;
            case 2:
                returnValue = 1002;
                break;
            case 5:
                returnValue = 1;
                break;
            case 6:
                returnValue = 1001;
                break;
            default:
                // Do nothing return default
                break;
        }

        // Age is checked only when the native list itself reports OK. Assuming errorDays is 45:
        // age 101, age -1 or a missing list file gives 1001 (not found); age 45 gives 1003
        // (expired); age 40 gives the warning 1; age 30 stays 0.
        if (returnValue == 0) {
            int age = listAgeGet();
            if (age == -1 || age > 100 || !FileUtil.fileExists(listFile)) {
                returnValue = 1001;
            } else if (age >= errorDays) {
                returnValue = 1003;
            } else if (age > 30) {
                returnValue = 1;
            }
        }
        return returnValue;
    }

    /**
     * Returns the list's status message.
     *
     * @return the status as a string.
     */
    @Override
    public String listStatusMessageGet() {
        if (!startListDone) {
            return "UNKNOWN";
        }
        String message = "UNKNOWN";
        int age = listAgeGet();
        int time = nativeList.getStatus();
        Object[] args = new Object[]{getPluginDescription(), age};
        // The checks run in priority order. A critical-section start failure is reported first,
        // then a missing or implausible list, then expiry, then the warning age, and only then a
        // non-zero native status.
        if (startListReturnCode == START_LIST_FATAL_CRIT_SECTION_ERR) {
            message = lastErrorMessageGet();
        } else if (age == -1 || age > 100 || !FileUtil.fileExists(listFile)) {
            message = utilProperties.getPropValue("propsErrors", "error.url.fileNotFound", "URL list was not found.", new Object[]{listFile});
        } else if (age >= errorDays) {
            message = utilProperties.getPropValue("propsErrors", "error.cr.aging", "{0} is {1} Day(s) Old and expired.", args);
        } else if (age >= warningDays) {
            message = utilProperties.getPropValue("propsWarnings", "warning.cr.aging", "{0} is {1} Day(s) Old and soon will expire.", args);
        } else if (time != 0) {
            message = new StringBuilder().append("The ").append(NAME).append(" is not loaded into the database properly.").toString();
        } else {
            message = utilProperties.getPropValue("propsErrors", "error.cr", "{0} is {1} Day(s) old and OK.", args);
        }
        return message;
    }

    /**
     * Loads category information from the list.
     *
     * @return True on success.
     */
    @Override
    public boolean loadCategoryNames() {
        boolean returnValue = false;
        String methodName = new StringBuilder().append("loadCategoryNames:").append(identKey.getName()).append(":").toString();
        boolean isPolicyKey = !identKey.equals(ProductType.getDefault());

        categories.clear();
        customCategories.clear();

        // Rebuilds both category maps from the native list. Both maps are cleared first, so if the
        // native list returns no categories, they stay empty and the method returns false.
        internalCategoryData catData;
        for (CategoryInfo data : nativeList.getCategories_locked()) {
            returnValue = true;
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Adding copy of (").append(data.toString()).append(")").toString());
            }
            // List type 2 is "Custom" (see getListTypeName). Every other type takes its names,
            // report name, description and URL file name from the property files. A missing key
            // falls back to "ERROR_" plus the index, for example "ERROR_12".
            if (data.listTypeGet() != 2) {
                catData = new internalCategoryData();
                catData.uidSet(String.valueOf(data.indexGet()));
                catData.propKeywordSet(data.nameGet());

                // The names, description and url file name are read from the properties files.
                catData.addAlias(utilProperties.getPropValue(PROP_DIR, PROP_CATEGORY_NAMES, data.nameGet(), new StringBuilder().append("ERROR_").append(data.indexGet()).toString()));
                catData.setReportName(utilProperties.getPropValue(PROP_DIR, PROP_CATEGORY_NAMES_REPORT, data.nameGet(), new StringBuilder().append("ERROR_").append(data.indexGet()).toString()));
                catData.setDescription(utilProperties.getPropValue(PROP_DIR, PROP_CATEGORY_DESCRIPTIONS, data.nameGet(), new StringBuilder().append("ERROR_").append(data.indexGet()).toString()));
                catData.setUrlFileName(utilProperties.getPropValue(PROP_DIR, PROP_URL_FILENAMES, data.nameGet(), new StringBuilder().append("ERROR_").append(data.indexGet()).toString()));
                catData.displayEvalUrlsSet(String.valueOf(data.isDisplayEvalUrlsGet()));
                catData.isLegalLiabilitySet(String.valueOf(data.isLegalLiabilityGet()));
                catData.defaultAbuseSet(String.valueOf(data.defaultAbuseThresholdGet()));
                catData.displayEvalUrlsSet(String.valueOf(data.isDisplayEvalUrlsGet()));
                catData.isAuditableSet(String.valueOf(data.isAuditableGet()));
                catData.isVisitSet(String.valueOf(data.isVisitGet()));
                catData.defaultIsBlockedSet(String.valueOf(data.isDefaultBlockedGet()));
                catData.displayIdsInTableSet(String.valueOf(catData.displayEvalUrls && catData.getIndex() != 3));
                catData.defaultDisplayCategoryOnSet("true");
                // List type 3 is "Asia" and gets its own list name. Types 1 and 4 get the plugin
                // name.
                if (data.listTypeGet() == 3) {
                    catData.setListName("Wavecrest Asia URL List");
                } else {
                    catData.setListName(getPluginName());
                }
            } else {
                catData = new customCategoryData(data.indexGet());
                catData.addAlias(data.nameGet());
                catData.setReportName(data.nameGet());
                catData.setListName("Custom Categories");
                // Custom categories get a URL file name of "custom" plus their index, for example
                // "custom1005".
                catData.setUrlFileName(new StringBuilder().append("custom").append(data.indexGet()).toString());
                catData.isVisitSet(String.valueOf(customCategoriesList.getVisit(true, data.indexGet())));
            }

            // The classification is resolved through the customizations, which receive the list's
            // own classification id.
            catData.setClassification(customCategoriesList.resolveClassification(catData.getIndex(), data.classificationGet()));

            // Index 0 is the default category. getCategory falls back to it when the list
            // libraries failed to link.
            if (catData.getIndex() == 0) {
                catData.isDefaultSet("true");
            }

            // Custom categories are tracked separately only for the default product type. For a
            // policy key they go into the main map alone.
            if (data.isCustomCategory() && !isPolicyKey) {
                catData.isCustomSet("true");
                customCategories.put(catData.getIndex(), catData);
            }

            // When two entries share an index, an alternate entry only adds its name as an alias
            // to the first. A non-alternate entry replaces whatever is stored.
            Category existing = categories.get(catData.getIndex());
            if (existing != null && catData.isAlternate()) {
                existing.addAlias(catData.getName());
            } else {
                categories.put(catData.getIndex(), catData);
            }

            if (logging.getInstance().pmedReady()) {
                String message = new StringBuilder().append("Added category (").append(catData.getName()).append(") with uid (").append(catData.getIndex()).append(") and classification id (").append(catData.getClassificationId()).append(") as object id (").append(catData.getObjectId()).append(")").toString();
                logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, message);
            }
        }

        // Load any old legacy categories so it maintains backwards compatibility.
        if (USE_LEGACY) {
            // Legacy categories are added only when the index is 1000 or higher and not already
            // present, so they never shadow a category from the native list.
            for (UrlCustomizationManager.CategoryInfo info : customCategoriesList.getLegacyCategories()) {
                if (categories.containsKey(info.getCatIndex())) {
                    // Ignore duplicate entries
                } else if (info.getCatIndex() < 1000) {
                    // Ignore entries that are part of normal list out, they could be optional
                } else {
                    catData = new customCategoryData(info.getCatIndex());
                    catData.addAlias(info.getName());
                    catData.setReportName(info.getName());
                    catData.setListName("Custom Categories");
                    catData.isVisitSet(String.valueOf(customCategoriesList.getVisit(true, info.getCatIndex())));
                    catData.isCustomSet("true");
                    customCategories.put(catData.getIndex(), catData);
                    categories.put(catData.getIndex(), catData);
                }
            }
        }

        if (logging.getInstance().pdebugReady()) {
            StringBuilder data = new StringBuilder();
            categories.entrySet().stream().forEachOrdered((entry) -> {
                data.append(entry.getKey()).append(" ---->").append(entry.getValue()).append("\n");
            });
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Categories for ").append(identKey).append(": ").append(data.length() > 0 ? data : "None").toString());
            StringBuilder customBuffer = new StringBuilder();
            customCategories.entrySet().stream().forEachOrdered((entry) -> {
                customBuffer.append(entry.getKey()).append(" ---->").append(entry.getValue()).append("\n");
            });
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Custom Categories for ").append(identKey).append(": ").append(customBuffer.length() > 0 ? customBuffer : "None").toString());
        }
        return returnValue;
    }

    /**
     * Loads application site information from the list.
     *
     * @return True on success.
     */
    @Override
    public boolean loadApplications() {
        // The map is replaced, not updated, so collections obtained earlier from getAppSites keep
        // the old entries. Collectors.toMap throws IllegalStateException if two sites share an id.
        appsites = nativeList.getAppSites_locked().stream().collect(Collectors.toMap(info -> info.getId(), info -> info));
        return true;
    }

    /**
     * Returns at most the first 15 characters of the path.
     *
     * @param fullPath The path to work with.
     * @return The modified path.
     */
    private String getBasePath(String fullPath) {
        return fullPath.length() > 15 ? fullPath.substring(0, 15) : fullPath;
    }

    /**
     * Fills additional information is not stored in the list. This information
     * is currently stored as properties files.
     */
    @Override
    public void loadProperties() {
        String methodName = new StringBuilder().append("loadProperties:").append(identKey.getName()).append(":").toString();
        if (listFile != null) {
            warFileHandler warFile = null;
            try {
                warFile = new warFileHandler(listFile);
                String propPath = null;
                String uaPath = null;
                String dnPath = null;
                String wildHitDomainPath = null;
                String hitDomainPath = null;
                String supplementalPath = null;
                String hitsPath = null;
                String excludePath = null;

                // The "proxy" and "list" utility directories are created before anything is
                // extracted into them.
                File proxyDir = new File(utilProductPaths.createUtilsPath("proxy"));
                if (!proxyDir.exists()) {
                    proxyDir.mkdirs();
                }
                File listDir = new File(utilProductPaths.createUtilsPath("list"));
                if (!listDir.exists()) {
                    listDir.mkdirs();
                }
                // Each entry is tested against the suffixes in order, and the first match wins.
                // "wildhitdomains.data" must be tested before "hitdomains.data", because the
                // shorter suffix also matches the longer name. If several entries match one
                // suffix, the last one listed is kept.
                for (String file : warFile.dumpFileListing(null)) {
                    if (file.endsWith("blockedSerials.xml")) {
                        ListFileLoader.instance().loadSerials(warFile, getBasePath(file));
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Loaded serial number list (").append(file).append(")").toString());
                        }
                    } else if (file.endsWith("wildhitdomains.data")) {
                        wildHitDomainPath = file;
                    } else if (file.endsWith("hitdomains.data")) {
                        hitDomainPath = file;
                    } else if (file.endsWith("tunnelledSites.xml")) {
                        ListFileLoader.instance().loadTunnelledSites(warFile, getBasePath(file));
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Loaded tunnelled sites list (").append(file).append(")").toString());
                        }
                        // Configuration objects, not needed for report stand alones
                    } else if (!standAlone && file.endsWith("useragents.xml")) {
                        uaPath = file;
                    } else if (!standAlone && file.endsWith("domains.xml")) {
                        dnPath = file;
                    } else if (file.endsWith("supplemental.data")) {
                        supplementalPath = file;
                    } else if (file.endsWith("hits.data")) {
                        hitsPath = file;
                    } else if (file.endsWith("excludes.data")) {
                        excludePath = file;
                    } else if (file.contains("/props/")) {
                        // Only the first 15 characters are kept. For example,
                        // "/Lists/Standard/props/names" becomes "/Lists/Standard", and
                        // "/Data/props" is later appended to that base.
                        propPath = getBasePath(file);
                    }
                }

                if (uaPath != null || dnPath != null) {
                    SiteListParser parser = new SiteListParser(warFile, uaPath, dnPath);
                    Collection<?> existing = MetricServerConfig.instance().getUserAgents();
                    // Only user agents not already in the server configuration are added, so
                    // repeated loads add no duplicates.
                    parser.getItems().stream().filter((site) -> !(existing.contains(site))).forEach((site) -> {
                        MetricServerConfig.instance().addUserAgent(site);
                    });
                }

                if (hitDomainPath != null) {
                    Set<String> lines = new HashSet<>(2000);
                    // Lines are split on "\n" only. trim removes any trailing "\r", and
                    // lowercasing with Locale.ENGLISH keeps the result independent of the default
                    // locale. Duplicate lines collapse in the set.
                    try (Scanner scanner = new Scanner(warFile.openInputStream(hitDomainPath), "utf-8").useDelimiter("\\n")) {
                        while (scanner.hasNext()) {
                            lines.add(scanner.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName, String.format("Loaded domain hit list with %d entries from %s", lines.size(), hitDomainPath));
                        }
                        DomainHitList.instance().load(lines);
                    } catch (IOException ex) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While loading domain hit list. (%s)", ex));
                            AppLogger.getInstance().errorStackTrace(CURRENT_CLASS_NAME, methodName, ex);
                        }
                    }
                }
                if (wildHitDomainPath != null) {
                    Set<String> lines = new HashSet<>(2000);
                    try (Scanner scanner = new Scanner(warFile.openInputStream(wildHitDomainPath), "utf-8").useDelimiter("\\n")) {
                        while (scanner.hasNext()) {
                            lines.add(scanner.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName, String.format("Loaded wild domain hit list with %d entries from %s", lines.size(), wildHitDomainPath));
                        }
                        WildDomainHitList.instance().load(lines);
                    } catch (IOException ex) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While loading domain hit list. (%s)", ex));
                            AppLogger.getInstance().errorStackTrace(CURRENT_CLASS_NAME, methodName, ex);
                        }
                    }
                }
                if (supplementalPath != null) {
                    Set<String> lines = new HashSet<>(2000);
                    try (Scanner scanner = new Scanner(warFile.openInputStream(supplementalPath), "utf-8").useDelimiter("\\n")) {
                        while (scanner.hasNext()) {
                            lines.add(scanner.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                        if (AppLogger.getInstance().isInfoEnabled()) {
                            AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName, String.format("Loaded supplemental list with %d entries from %s", lines.size(), supplementalPath));
                        }
                        SupplementalUrlList.instance().load(lines);
                    } catch (IOException ex) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While loading domain hit list. (%s)", ex));
                            AppLogger.getInstance().errorStackTrace(CURRENT_CLASS_NAME, methodName, ex);
                        }
                    }
                }
                // The previous hit grouping is removed and reset before the new file is read.
                // Repeated loads then do not pile up groupings, and if the archive no longer has a
                // hits file, isHitMatch returns false.
                if (hitEntryGrouping != -1) {
                    customCategoriesList.removeEntries(hitEntryGrouping);
                    hitEntryGrouping = -1;
                }
                if (hitsPath != null) {
                    Set<String> lines = new HashSet<>(2000);
                    try (Scanner scanner = new Scanner(warFile.openInputStream(hitsPath), "utf-8").useDelimiter("\\n")) {
                        while (scanner.hasNext()) {
                            lines.add(scanner.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                    } catch (IOException ex) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While loading domain hit list. (%s)", ex));
                            AppLogger.getInstance().errorStackTrace(CURRENT_CLASS_NAME, methodName, ex);
                        }
                    }
                    // This runs after the try block. Entries read before an IOException are still
                    // registered as a grouping.
                    hitEntryGrouping = customCategoriesList.addEntries(lines);
                    if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName, String.format("Loaded hit list (%d) with %d entries from %s", hitEntryGrouping, lines.size(), hitsPath));
                    }
                }
                // Same reset rule as the hit grouping: with no excludes file, isExcludeMatch
                // returns false.
                if (excludeEntryGrouping != -1) {
                    customCategoriesList.removeEntries(excludeEntryGrouping);
                    excludeEntryGrouping = -1;
                }
                if (excludePath != null) {
                    Set<String> lines = new HashSet<>(2000);
                    try (Scanner scanner = new Scanner(warFile.openInputStream(excludePath), "utf-8").useDelimiter("\\n")) {
                        while (scanner.hasNext()) {
                            lines.add(scanner.next().toLowerCase(Locale.ENGLISH).trim());
                        }
                    } catch (IOException ex) {
                        if (AppLogger.getInstance().isErrorEnabled()) {
                            AppLogger.getInstance().error(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While loading url exclude list. (%s)", ex));
                            AppLogger.getInstance().errorStackTrace(CURRENT_CLASS_NAME, methodName, ex);
                        }
                    }
                    // Entries read before an IOException are still registered here too.
                    excludeEntryGrouping = customCategoriesList.addEntries(lines);
                    if (AppLogger.getInstance().isInfoEnabled()) {
                        AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName, String.format("Loaded exclude list (%d) with %d entries from %s", excludeEntryGrouping, lines.size(), excludePath));
                    }
                }
                // Property files are extracted recursively into the utility "list" directory,
                // overwriting existing files of the same name.
                if (propPath != null) {
                    extractFiles(propPath + "/Data/props", utilProductPaths.createUtilsPath("list"), warFile);
                }
            } catch (IOException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
                }
            } finally {
                if (warFile != null) {
                    try {
                        warFile.close();
                    } catch (Exception e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("ERROR: Closing list file(").append(listFile).append("). ").append(e).toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts files from the list.
     *
     * @param aFileToExtract filename to extract
     * @param aNewLocation location to extract the file to
     * @param aWarFile war file to extract from
     * @throws IOException
     */
    private void extractFile(String aFileToExtract, String aNewLocation,
                             warFileHandler aWarFile) throws IOException {
        // Copies the entry in 4096-byte chunks, replacing any existing file at the destination.
        File newFile = new File(aNewLocation);
        try (InputStream inStream = aWarFile.openInputStream(aFileToExtract);
             FileOutputStream newFileToWrite = new FileOutputStream(newFile)) {
            byte[] buf = new byte[4096];
            int length;
            while ((length = inStream.read(buf, 0, buf.length)) != -1) {
                newFileToWrite.write(buf, 0, length);
            }
        }
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(CURRENT_CLASS_NAME, new StringBuilder().append("extractFile:").append(identKey.getName()).append(":").toString(), new StringBuilder().append("Extracted (").append(aFileToExtract).append(") to (").append(aNewLocation).append(") from (").append(aWarFile.getFilename()).append(")").toString());
        }
    }

    /**
     * Extracts a directory from the list, recursively.
     *
     * @param aFileDirWithinArchive directory to extract
     * @param aNewLocation location to extract the files to
     * @param aArchive war file to extract from
     * @throws IOException
     */
    private void extractFiles(String aFileDirWithinArchive, String aNewLocation, warFileHandler aArchive) throws IOException {
        // Files at this level are extracted before descending into subdirectories. Missing target
        // directories are created on the way down.
        for (String fileName : aArchive.listFiles(aFileDirWithinArchive.equals("") ? " / " : aFileDirWithinArchive)) {
            extractFile(aFileDirWithinArchive + "/" + fileName, aNewLocation + utilProductPaths.getFileSeparator() + fileName, aArchive);
        }
        for (String dirName : aArchive.listDirs(aFileDirWithinArchive.equals("") ? " / " : aFileDirWithinArchive)) {
            String newDir = aNewLocation + utilProductPaths.getFileSeparator() + dirName;
            File newFile = new File(newDir);
            if (!newFile.exists()) {
                newFile.mkdir();
            }
            extractFiles(aFileDirWithinArchive + "/" + dirName, newDir, aArchive);
        }
    }

    /**
     * Calculates the number of urls in a category.
     *
     * @param category The category from which to find the number af urls.
     * @return The number of urls.
     */
    @Override
    public long numberOfUrlsGet(Category category) {
        // Counts only the URLs held by the customization source for this category.
        return customCategoriesList.countUrls(category.index);
    }

    /**
     * Reloads the list.
     *
     * @return True on success, otherwise false.
     */
    @Override
    public boolean reload() {
        return loadList(false, null);
    }

    /**
     * Remove all the supplemental urls for the given category.
     *
     * @param category
     */
    @Override
    public void removeAllSupplementalUrlsForCategory(Category category) {
        customCategoriesList.clearUrls(category.getIndex());
    }

    /**
     * Unloads the list.
     *
     * @return True on success, otherwise false.
     */
    @Override
    public boolean shutdown() {
        String methodName = new StringBuilder().append("shutdown:").append(identKey.getName()).append(":").toString();
        boolean returnValue = false;
        // Both stop calls are always made. The result is true only when both return 0.
        int status = nativeList.stopList_locked();
        int customStatus = nativeList.stopCustomList();
        if (status != 0 || customStatus != 0) {
            loggingEvent.listError(new StringBuilder().append("ERROR: Unable to unload list version 7 (").append(status).append("). Custom (").append(customStatus).append(")").toString());
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("ERROR: Unable to stop version 7 list. (").append(status).append("). Custom (").append(customStatus).append(")").toString());
            }
        } else {
            returnValue = true;
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "Un-Loaded list verion 7!");
            }
        }
        return returnValue;
    }

    /**
     * Clears all custom entries.
     */
    public void clearCustomEntries() {
        customCategoriesList.clear();
    }

    /**
     * Sets the url hit categories to perform url hit matches.
     *
     * @return true if successful, otherwise false.
     */
    public boolean reloadPolicyEntries() {
        String methodName = new StringBuilder().append("reloadPolicyEntries:").append(identKey.getName()).append(":").toString();
        boolean returnValue = true;

        StringWriter policiesWriter = new StringWriter();
        if (!customCategoriesList.writePolicies(policiesWriter)) {
            returnValue = false;
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Unable to create policies list file for plugin ").append(toString()).append(".").toString());
            }
        }

        if (returnValue) {
            // List type 4 is "Policies". Policies carry no definitions or applications, so those
            // arguments are empty.
            int status = nativeList.loadListDirect_locked(policiesWriter.getBuffer().toString(), "", "", 4, identKey.getKey());
            if (status != 0) {
                returnValue = false;
                String errorMessage = nativeList.getListErrorMessage(status);
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Unable to reload custom categories for plugin ").append(toString()).append(", loadListDirect returned (").append(status).append(") with message (\"").append(errorMessage).append("\").").toString());
                }
            }
        }

        return returnValue;
    }

    /**
     * Reload all of the custom entries.
     *
     * @return true if successful, otherwise false.
     */
    public boolean reloadCustomEntries() {
        String methodName = new StringBuilder().append("reloadCustomEntries:").append(identKey.getName()).append(":").toString();
        boolean returnValue = true;
        StringWriter mappingWriter = new StringWriter();

        // Each step runs only if the previous one succeeded. That guarantees catDefWriter and
        // appsDefWriter are non-null when the native load uses them.
        if (!customCategoriesList.writeMappings(mappingWriter)) {
            returnValue = false;
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Unable to create categories mapping file  for plugin ").append(toString()).append(".").toString());
            }
        }

        StringWriter catDefWriter = null;
        if (returnValue) {
            catDefWriter = new StringWriter();
            if (!customCategoriesList.writeDefinitions(catDefWriter)) {
                returnValue = false;
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Unable to create categories definition file for plugin ").append(toString()).append(".").toString());
                }
            }
        }

        StringWriter appsDefWriter = null;
        if (returnValue) {
            appsDefWriter = new StringWriter();
            if (!customCategoriesList.writeApplications(appsDefWriter)) {
                returnValue = false;
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Unable to create applications definition file for plugin ").append(toString()).append(".").toString());
                }
            }
        }

        if (returnValue) {
            // List type 2 is "Custom". Mappings, category definitions and application definitions
            // are loaded in one native call.
            int status = nativeList.loadListDirect_locked(mappingWriter.getBuffer().toString(), catDefWriter.getBuffer().toString(), appsDefWriter.getBuffer().toString(), 2, identKey.getKey());
            if (status != 0) {
                returnValue = false;
                String errorMessage = nativeList.getListErrorMessage_locked(status);
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("Unable to reload custom categories for plugin ").append(toString()).append(", loadListDirect returned (").append(status).append(") with message (\"").append(errorMessage).append("\").").toString());
                }
            }
        }

        return returnValue;
    }

    /**
     * Reloads both the category names from the UrlCustomizations, and the
     * entries and categories from the WaveCrest list into the native code and
     * resets the category names, which may have changed.
     *
     * @return True on success, otherwise false.
     */
    public boolean reloadCustomEntriesAndCategories() {
        return reloadCustomEntriesAndCategories(false);
    }

    /**
     * Reloads both the category names from the UrlCustomizations, and the
     * entries and categories from the WaveCrest list into the native code and
     * resets the category names, which may have changed.
     *
     * @param aAlsoPolicy If true the policy list will also be reloaded.
     * @return True on success, otherwise false.
     */
    public boolean reloadCustomEntriesAndCategories(boolean aAlsoPolicy) {
        // Policy entries are reloaded only when requested and the custom reload succeeded.
        boolean results = reloadCustomEntries();
        if (results && aAlsoPolicy) {
            results = reloadPolicyEntries();
        }

        // Category names and applications are rebuilt even after a failed reload, so the maps
        // match whatever the native list currently holds.
        loadCategoryNames();
        loadApplications();
        return results;
    }

    /**
     * Gets a human readable string of the list type.
     *
     * @param aListType The list type.
     * @return The list name.
     */
    public static String getListTypeName(int aListType) {
        switch (aListType) {
            case 1:
                return "Standard";
            case 2:
                return "Custom";
            case 3:
                return "Asia";
            case 4:
                return "Policies";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns the data directory.
     *
     * @return The path to the data directory.
     */
    public static String dataDir() {
        return utilProductPaths.createPluginPath("data");
    }

    /**
     * Starts or reloads the list and the custom entries.
     *
     * @return True if successful, otherwise false.
     */
    private boolean loadList(boolean startNotReload, String serialNumber) {
        // Starts the list on first load or reloads it later. A link error returns false before any
        // state changes. On start, startListDone is set even when the native start fails, so later
        // status calls report the native failure instead of "not initialized". setAsiaListInUse
        // checks startListDone, so it must run after the flag is set. loadProperties runs only
        // when the native call returned 0.
        String methodName = new StringBuilder().append("loadList:").append(identKey.getName()).append(":").toString();
        if (listNativeInterface.LINK_ERROR) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: List libraries not present.");
            }
            return false;
        } else {
            FileUtil.ensureDirectory(dataDir());
        }
        int results = -1;
        if (startNotReload) {
            results = nativeList.startList_locked(InitContextFactory.builder()
                    .withSerial(serialNumber)
                    .withEncryption(Boolean.parseBoolean(System.getProperty("wc.list.encryption", "true")))
                    .withDataDir(dataDir())
                    .build());
            // Custom entries are pushed right after the native start, whatever its return code.
            // Unlike the reload branch, policy entries are not pushed here.
            reloadCustomEntries();
            startListDone = true;
        } else {
            // A reload pushes both custom mappings and policy entries again, because the native
            // list is reloaded as a whole.
            results = nativeList.reloadList_locked();
            reloadCustomEntries();
            reloadPolicyEntries();
        }
        startListReturnCode = results;
        boolean returnValue = false;

        if (results == 0) {
            returnValue = true;
            setAsiaListInUse(FileUtil.fileExists(new StringBuilder().append(utilProductPaths.getPluginDirectory()).append(utilProductPaths.getFileSeparator()).append("asia.xml").toString()));
            loadProperties();
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "Loaded list verion 7!");
            }
        } else {
            loggingEvent.listError(new StringBuilder().append("ERROR: Unable to load list version 7 (").append(results).append(").").toString());
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("ERROR: Unable to load version 7 list. (").append(results).append("). ").toString());
            }
        }
        return returnValue;
    }

    /**
     * Loads all the data from the list, including the lists, customization
     * data, and application data.
     *
     * @param aListFile The archive of the list to use.
     * @param aKeepListSerial Not used.
     * @param aSerialNumber The serial number passed to the list.
     * @return True if successful, otherwise false.
     */
    @Override
    public boolean startup(String aListFile, boolean aKeepListSerial, String aSerialNumber) {
        // listFile must be set before loadList, because loadProperties reads it to open the
        // archive. aKeepListSerial is ignored.
        this.listFile = aListFile;
        return loadList(true, aSerialNumber);
    }

    /**
     * Add the list archive file to the the other lists within the data.war
     * file.
     *
     * @param tempFileLoc The location of the list archive to extract.
     * @param finalFileLoc the location of the list archive to merge with.
     * @return True if successful, otherwise false.
     */
    @Override
    public boolean update(String tempFileLoc, String finalFileLoc) {
        String methodName = "update";
        boolean returnValue = false;
        warFileHandler warOut = null;
        warFileHandler warIn = null;
        try {
            // An asia list is written to asia.war instead of data.war.
            if (tempFileLoc.endsWith("asia.war.NEW")) {
                finalFileLoc = finalFileLoc.replace("data.war", "asia.war");
            }

            warIn = new warFileHandler(tempFileLoc);
            boolean overwrite = false;
            // If any list header in the new archive has its flag set, the existing archive is
            // replaced outright. Otherwise the new archive is merged into the existing one.
            for (String list : warIn.listDirs("/Lists")) {
                String headerLoc = "/Lists/" + list;
                if (warIn.fileExists(headerLoc + "/header.bin")) {
                    HeaderReader header = HeaderReader.read(warIn.openInputStream(headerLoc + "/header.bin"));
                    if (header.hasFlag()) {
                        overwrite = true;
                        break;
                    }
                }
            }

            if (overwrite) {
                FileUtil.deleteFile(finalFileLoc);
                FileUtil.moveFile(tempFileLoc, finalFileLoc);
            } else {
                warOut = new warFileHandler(finalFileLoc);
                WarMerger.merge("", warIn, warOut);
            }

            // Reached only when no exception was thrown. Any failure in detection, move or merge
            // returns false after logging.
            returnValue = true;
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("ERROR:(").append(e).append(")").toString());
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
            }
        } finally {
            if (null != warOut) {
                try {
                    warOut.close();
                } catch (Exception e1) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("ERROR: Closing permanent war file (").append(warOut.getFilename()).append(").(").append(e1).append(")").toString());
                    }
                }
            }
            if (null != warIn) {
                try {
                    warIn.close();
                } catch (Exception e2) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, new StringBuilder().append("ERROR: Closing temp war file (").append(warIn.getFilename()).append(").(").append(e2).append(")").toString());
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Retrieves all the custom categories in the list.
     *
     * @return All the custom categories.
     */
    public Collection<Category> getCustomCategories() {
        return customCategories.values();
    }

    /**
     * Returns a string indicating the last return code from the initial loading
     * of the list.
     *
     * @return null if a list has not been loaded, otherwise the error message.
     */
    public String lastErrorMessageGet() {
        // -1 means the list has never been started or reloaded. After that, the message for the
        // last start or reload code is returned.
        if (startListReturnCode != -1) {
            return nativeList.getListErrorMessage_locked(startListReturnCode);
        }
        return null;
    }

    /**
     * Sets the serial number of the list.
     */
    public void setSerialNumber(String serialNumber) {
        nativeList.setSerialNumber(serialNumber);
    }

    /**
     * Sets the embedded url checking flag to the specified value.
     *
     * @param val If true the embedded url checking will be turned on;
     * otherwise off.
     */
    public void setEmbeddedUrlChecking(boolean val) {
        // Calls made before startup are logged and ignored, not queued.
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "setEmbeddedUrlChecking", "ERROR: Unable to set Embedded Url Checking, startList has not completed");
            }
        } else {
            nativeList.setEmbeddedUrlChecking_locked(val);
        }
    }

    /**
     * Gets the embedded url checking flag.
     *
     * @return If true the embedded url checking will be turned on; otherwise
     * off.
     */
    public boolean getEmbeddedUrlChecking() {
        // Returns false before startup, which is the same value as "off".
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getEmbeddedUrlChecking", "ERROR: Unable to get Embedded Url Checking, startList has not completed");
            }
            return false;
        } else {
            return nativeList.getEmbeddedUrlChecking_locked();
        }
    }

    /**
     * Sets the flag to search for asia lists.
     *
     * @param inUse If true the asia categories technically may be returned.
     */
    public void setAsiaListInUse(boolean inUse) {
        // Calls made before startup are logged and ignored.
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "setAsiaListInUse", "ERROR: Unable to toggle asia list, startList has not completed");
            }
        } else {
            nativeList.setAsiaListInUse_locked(inUse);
        }
    }

    /**
     * Gets the flag to search for asia lists.
     *
     * @return true if in use, otherwise false.
     */
    public boolean getAsiaListInUse() {
        // Returns false before startup, so isAsia reports false until the list is started.
        if (!startListDone) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getAsiaListInUse", "ERROR: Unable to toggle asia list, startList has not completed");
            }
            return false;
        } else {
            return nativeList.getAsiaListInUse_locked();
        }
    }

    /**
     * Looks up the category for the given url string.
     *
     * @param urlString
     * @return The categories and flags that matched.
     */
    public MatchInfo[] getMatchInfo(String urlString) {
        // Always queries list type 1, "Standard".
        return nativeList.getMatchInfo(1, urlString, identKey.getKey());
    }

    /**
     * Returns some of the class members.
     *
     * @return The class contents
     */
    @Override
    public String toString() {
        // Used in error logs, so it reports only counts and paths, not the category contents.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(CURRENT_CLASS_NAME).append("(");
        stringBuilder.append("startListDone=").append(startListDone).append(", ");
        stringBuilder.append("startListReturnCode=").append(startListReturnCode).append(", ");
        stringBuilder.append("identKey={").append(identKey).append("}, ");
        stringBuilder.append("categories=").append(categories.size()).append(", ");
        stringBuilder.append("customManager={").append(customCategoriesList.toString()).append("}, ");
        stringBuilder.append("propDir=").append(propDir).append(", ");
        stringBuilder.append("listFile=").append(listFile);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Sets the number of days from the data files being created to start
     * warning the user that the list is out of date.
     *
     * @param aDays The number of days before warning.
     */
    public static void warningDaysSet(int aDays) {
        // Static, so the value is shared by every plugin instance. No range is enforced.
        warningDays = aDays;
    }

    /**
     * Sets the number of days from the data files being created to start
     * warning the user that the list is expired.
     *
     * @param aDays The number of days before expiration message.
     */
    public static void errorDaysSet(int aDays) {
        // Static and shared by every instance. listStatusGet and listStatusMessageGet treat an age
        // equal to this value as expired.
        errorDays = aDays;
    }

    /**
     * Gets the number of days from the data files being created to start
     * warning the user that the list is out of date.
     *
     * @return The number of days before warning.
     */
    public static int warningDaysGet() {
        return warningDays;
    }

    /**
     * Gets the number of days from the data files being created to start
     * warning the user that the list is expired.
     *
     * @return The number of days before expiration message.
     */
    public static int errorDaysGet() {
        return errorDays;
    }

}
