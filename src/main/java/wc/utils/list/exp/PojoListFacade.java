/*
 * Serves URL lookups in plain Java from the stores held in the fields below: the standard list
 * read from the archive, the custom URLs, categories and tags fed as text, and the policy entries.
 * startList_locked must run first. It stores the context that the other starts use, checks the
 * serial against the archive, and then loads categories, tags, dates and URLs. Lookups merge
 * custom and standard matches into ranked MatchInfo arrays. Every method that touches state locks
 * the engine, so a load and a lookup never run at the same time.
 */
package wc.utils.list.exp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONObject;

import unnamed.AbstractListService;
import unnamed.AddableListLoader;
import unnamed.AppLogger;
import unnamed.CustomerCategoryLoader;
import unnamed.CustomerEntryListProvider;
import unnamed.CustomerTagLoader;
import unnamed.DateEntryList;
import unnamed.ErrorStatusHolder;
import unnamed.H2ListStore;
import unnamed.InitContext;
import unnamed.JsonConfigView;
import unnamed.JsonEntryList;
import unnamed.ListEntry;
import unnamed.ListFileLoader;
import unnamed.MetricLine;
import unnamed.PatternChecker;
import unnamed.ProductEntryList;
import unnamed.RequestFilter;
import unnamed.WarListCursor;
import wc.utils.war.warFileHandler;

/**
 * The pure-Java list engine. The standard list comes from the list archive data.war in the data
 * directory: its categories, application tags and list dates through the archive readers, and its
 * URL entries (the "urls" files of each list, one JSON entry a line, newest list first) kept in an
 * H2ListStore. The custom list (categories, tags and entries) and the policy entries are loaded
 * directly as text, one document a line. The key is not used: an engine serves one product.
 */
public class PojoListFacade implements IList {
    private static final String LOG_NAME = "PojoListFacade";

    /**
     * OK, ERROR, NOT_INITIALIZED and NOT_FOUND use IList's codes; SERIAL_BLOCKED is only ever
     * returned and never stored in status.
     */
    private static final int OK = 0;
    private static final int ERROR = 1;
    private static final int NOT_INITIALIZED = 2;
    private static final int SERIAL_BLOCKED = 3;
    private static final int NOT_FOUND = 6;

    private static final int STANDARD = 1;
    private static final int CUSTOM = 2;
    private static final int POLICIES = 4;

    private static final String ARCHIVE = "data.war";
    private static final String URL_FILE = "urls";

    private final ErrorStatusHolder urlState = new ErrorStatusHolder();
    private final H2ListStore urls = new H2ListStore(urlState);
    /**
     * Each loader is handed to the provider beside it: loadListDirect_locked refills the loader,
     * and lookups and listings go through the provider.
     */
    private final AddableListLoader customLoader = new AddableListLoader();
    private final CustomerEntryListProvider customUrls = new CustomerEntryListProvider(new ErrorStatusHolder(), customLoader);
    private final AddableListLoader policyLoader = new AddableListLoader();
    private final CustomerEntryListProvider policies = new CustomerEntryListProvider(new ErrorStatusHolder(), policyLoader);
    private final ProductEntryList categories = new ProductEntryList();
    private final AddableListLoader categoryLoader = new AddableListLoader();
    private final CustomerCategoryLoader customCategories = new CustomerCategoryLoader(categoryLoader);
    private final JsonEntryList tags = new JsonEntryList();
    private final AddableListLoader tagLoader = new AddableListLoader();
    private final CustomerTagLoader customTags = new CustomerTagLoader(tagLoader);
    private final DateEntryList dates = new DateEntryList();

    /**
     * Kept from the last startList_locked, even one that failed, and reused by reloads and by
     * startCustomList.
     */
    private InitContext context;
    private String serial;
    /**
     * Stays NOT_INITIALIZED until a start and again after a stop; standard URL entries are matched
     * only while it is OK.
     */
    private int status = NOT_INITIALIZED;
    private boolean embeddedUrlChecking;
    private boolean asiaListInUse;

    /**
     * Starts the custom URL and policy providers with the stored context, so it belongs after
     * startList_locked. A failure there is logged, not returned. The custom categories and tags
     * are still linked to the standard ones as their parents and loaded.
     */
    @Override
    public synchronized void startCustomList() {
        try {
            customUrls.start(context);
            policies.start(context);
        } catch (Exception e) {
            AppLogger.getInstance().error(LOG_NAME, "startCustomList", "ERROR: Unable to start the custom list. " + e);
        }
        customCategories.setParentProvider(categories);
        customCategories.load("");
        customTags.setParentProvider(tags);
        customTags.register("", context);
    }

    /**
     * Empties the custom and policy entries and shuts the custom category and tag loaders; it
     * always reports OK.
     */
    @Override
    public synchronized int stopCustomList() {
        customUrls.clear();
        policies.clear();
        customCategories.shutdown();
        customTags.shutdown();
        return OK;
    }

    /**
     * The serial comes from the context only if setSerialNumber gave none before. A missing
     * archive gives NOT_FOUND. A blocked serial returns SERIAL_BLOCKED and leaves the status at
     * ERROR. Any exception while loading is logged and gives ERROR. In every other case the return
     * value equals the new status.
     */
    @Override
    public synchronized int startList_locked(InitContext aContext) {
        // The context is stored before any check, so reloadList_locked can retry after a failed
        // start.
        context = aContext;
        if (serial == null) {
            serial = aContext.getSerial();
        }
        Path archive = Paths.get(aContext.getDirectory(), ARCHIVE);
        if (!Files.isRegularFile(archive)) {
            status = NOT_FOUND;
            return NOT_FOUND;
        }
        try {
            if (isSerialBlocked(archive)) {
                status = ERROR;
                return SERIAL_BLOCKED;
            }
            // The product directory is the parent of the absolute data directory: a data directory
            // prod/data gives the absolute prod.
            String productDir = Paths.get(aContext.getDirectory()).toAbsolutePath().getParent().toString();
            categories.clear();
            categories.load(productDir);
            tags.shutdown();
            tags.register(productDir, aContext);
            dates.load(productDir);
            // URLs load last; if they fail, the categories, tags and dates already reloaded stay
            // while the status becomes ERROR.
            loadUrls(archive);
            status = OK;
        } catch (Exception e) {
            AppLogger.getInstance().error(LOG_NAME, "startList", "ERROR: Unable to load the list " + archive + ". " + e);
            status = ERROR;
        }
        return status;
    }

    /**
     * Reads the archive's blocked serial numbers; true when this engine's serial is one of them.
     */
    private boolean isSerialBlocked(Path archive) throws IOException {
        warFileHandler war = new warFileHandler(archive.toString());
        try {
            for (String file : war.dumpFileListing(null)) {
                if (file.endsWith("blockedSerials.xml")) {
                    // Every archive file ending in blockedSerials.xml is loaded; the loader gets
                    // the archive and the first 15 characters of the file's name, or the whole
                    // name when it is shorter.
                    ListFileLoader.instance().loadSerials(war, file.substring(0, Math.min(15, file.length())));
                }
            }
        } finally {
            // The archive is closed even when reading fails; the IOException then reaches
            // startList_locked and gives ERROR.
            war.close();
        }
        return ListFileLoader.instance().isSerialBlocked(serial);
    }

    /**
     * Fills the URL store anew, in a new database, with the entries of every list in the archive, newest list first.
     */
    private void loadUrls(Path archive) throws Exception {
        // The store is started, reset, its database deleted and then started again on the new
        // database, so no entry of an earlier archive survives a reload.
        urls.start(context);
        urls.reset();
        urls.deleteDb(context);
        urls.start(context);
        WarListCursor lines = new WarListCursor(archive.toString(), URL_FILE) {
            @Override
            public Collection<String> listKeys() throws IOException {
                List<String> keys = new ArrayList<>(super.listKeys());
                Collections.reverse(keys);
                return keys;
            }

            @Override
            public boolean isDone() {
                return false;
            }
        };
        while (lines.hasNext()) {
            MetricLine line = lines.next();
            // Blank lines are skipped. Every other line must hold one JSON object; otherwise the
            // JSONException ends the load and the start reports ERROR.
            if (!line.getValue().isBlank()) {
                urls.addEntry(new JsonConfigView(new JSONObject(line.getValue())));
            }
        }
        urls.complete();
    }

    @Override
    public synchronized int reloadList_locked() {
        return context == null ? NOT_INITIALIZED : startList_locked(context);
    }

    @Override
    public synchronized int stopList_locked() {
        urls.reset();
        categories.clear();
        tags.shutdown();
        dates.clear();
        status = NOT_INITIALIZED;
        return OK;
    }

    @Override
    public synchronized int getStatus() {
        return status;
    }

    @Override
    public synchronized int getStatus_locked() {
        return status;
    }

    @Override
    public String getListErrorMessage(int code) {
        switch (code) {
            case OK:
                return "The list is loaded.";
            case NOT_INITIALIZED:
                return "The list has not been started.";
            case SERIAL_BLOCKED:
                return "The serial number may not use this list.";
            case NOT_FOUND:
                return "The list archive was not found.";
            default:
                return "The list could not be loaded.";
        }
    }

    @Override
    public String getListErrorMessage_locked(int code) {
        return getListErrorMessage(code);
    }

    @Override
    public synchronized int loadListDirect_locked(String mappings, String catDefs, String appDefs, int listType, String key) {
        if (listType == CUSTOM) {
            load(customLoader, mappings);
            load(categoryLoader, catDefs);
            load(tagLoader, appDefs);
        } else if (listType == POLICIES) {
            load(policyLoader, mappings);
        } else {
            return ERROR;
        }
        return OK;
    }

    /**
     * Clears the loader and then passes each non-blank line as one document: "a\n\n b" gives the
     * documents "a" and " b", untrimmed.
     */
    private static void load(AddableListLoader loader, String lines) {
        loader.fireClear();
        lines.lines().filter(line -> !line.isBlank()).forEach(loader::addDocument);
    }

    @Override
    public int getMatch(String url, String key) {
        // Custom matches come first, so a custom entry's category wins over a standard one for the
        // same URL.
        MatchInfo[] matches = getMatchInfo(STANDARD, url, key);
        return matches.length > 0 ? matches[0].categoryIndexGet() : 0;
    }

    @Override
    public synchronized int getPolicyMatch(String url, int grouping, String key) {
        // Returns at the first policy match in the grouping; matches in other groupings are
        // skipped.
        for (ListEntry<?> entry : matches(policies, url)) {
            if (entry.getInt("grouping") == grouping) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The custom entries come before the standard ones; policy entries are asked for by their
     * own list type.
     */
    @Override
    public synchronized MatchInfo[] getMatchInfo(int listType, String url, String key) {
        // Ranks count down from the number of matches: two custom matches and one standard match
        // get 3, 2 and 1.
        List<ListEntry<?>> found = new ArrayList<>();
        // Any other list type, including 3, gets the custom matches, and also the standard ones
        // while the standard list is loaded, so lookups still answer after a failed start or a
        // stop.
        if (listType == POLICIES) {
            found.addAll(matches(policies, url));
        } else {
            found.addAll(matches(customUrls, url));
            if (status == OK) {
                found.addAll(matches(urls, url));
            }
        }
        // The first match ranks highest.
        return IntStream.range(0, found.size()).mapToObj(i -> new MatchInfo(found.get(i).getInt("listtype"),
                found.get(i).getInt("catindex"), found.get(i).getInt("tagindex"), found.size() - i)).toArray(MatchInfo[]::new);
    }

    /**
     * The entries of the URL's domain and its parent domains whose path and query patterns match
     * the URL.
     */
    private static List<ListEntry<?>> matches(AbstractListService service, String url) {
        RequestFilter.FilterRule rule = RequestFilter.parse(url.trim());
        List<ListEntry<?>> found = new ArrayList<>();
        for (ListEntry<?> entry : service.lookup(rule.getDomain())) {
            if (PatternChecker.match(rule, entry).isPresent()) {
                found.add(entry);
            }
        }
        return found;
    }

    /**
     * The standard list's date is that of the newest list in the archive.
     */
    @Override
    public synchronized long getLastListDateLong(int listType) {
        // Only the standard list has a date here; other types, and an engine that is not started,
        // give 0.
        if (listType != STANDARD || status == NOT_INITIALIZED) {
            return 0L;
        }
        String newest = null;
        for (ListEntry<?> entry : dates.getEntries()) {
            String date = entry.getString("listdate");
            // Dates are compared as text; for eight-digit yyyyMMdd values, text order is date
            // order.
            if (newest == null || date.compareTo(newest) > 0) {
                newest = date;
            }
        }
        // The newest date becomes midnight in the host's default time zone, so the same list gives
        // different millisecond values on hosts in different zones.
        return newest == null ? 0L : LocalDate.parse(newest, DateTimeFormatter.BASIC_ISO_DATE)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override
    public synchronized Iterable<CategoryInfo> getCategories_locked() {
        // Wraps the custom category entries as read-only views, in a new unmodifiable list on each
        // call.
        return customCategories.getEntries().stream().map(CategoryInfo::new).toList();
    }

    @Override
    public synchronized Collection<AppSiteInfo> getAppSites_locked() {
        return customTags.getConfigs().stream().map(AppSiteInfo::new).toList();
    }

    @Override
    public synchronized void setSerialNumber(String serialNumber) {
        // A serial set before startList_locked takes the place of the context's serial; one set
        // later is only checked at the next start.
        serial = serialNumber;
    }

    @Override
    public synchronized void setEmbeddedUrlChecking_locked(boolean value) {
        embeddedUrlChecking = value;
    }

    @Override
    public synchronized boolean getEmbeddedUrlChecking_locked() {
        return embeddedUrlChecking;
    }

    @Override
    public synchronized void setAsiaListInUse_locked(boolean value) {
        asiaListInUse = value;
    }

    @Override
    public synchronized boolean getAsiaListInUse_locked() {
        return asiaListInUse;
    }
}
