/*
 * Acts as the program's central look-up. Per-product settings live in a static cache of
 * Properties, filled by load() or lazily by settings() and written back whole-file by setString.
 * Metric server configurations are built from system properties on every call. Per-id and
 * per-product objects (record listeners, hybrid caches, real-time monitors, record brokers) are
 * created on first look-up and kept. SETTINGS and RECORD_LISTENERS are plain HashMaps guarded by
 * the class lock, while the per-product maps are concurrent. Several product-wide services ignore
 * the product and hand back one shared object.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import wc.cf.server.cfsCfgMaster;
import wc.config.data.health.HealthRecord;
import wc.utils.list.exp.AppSiteInfo;
import wc.utils.list.exp.CategoryInfo;
import wc.utils.list.nativeListPluginV7;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfilesManager;

/**
 * The per-product settings: typed key/value pairs by scope. Each product's settings are kept in
 * &lt;myfiles&gt;/db/settings/&lt;serial&gt;.properties ("default" for the empty serial), as
 * "&lt;scope&gt;.&lt;key&gt;=value".
 */
public final class MetricServerConfig {

    public enum ConfigScope { CUSTOMER_DATA }

    private static final String CLASS_NAME = "MetricServerConfig";
    private static final String SUFFIX = ".properties";
    /**
     * Keyed by file key (the serial number, or "default"). As a plain HashMap, it is only touched
     * inside the synchronized static methods.
     */
    private static final Map<String, Properties> SETTINGS = new HashMap<>();
    private static final MetricServerConfig INSTANCE = new MetricServerConfig();
    private static final DomainHitCounter LIST_CUSTOMIZATIONS = new DomainHitCounter();
    private static final ListInfo LIST_INFO = new ListInfo();
    private static final SyslogManager SYSLOG_MANAGER = new SyslogManager();
    /**
     * Entries are made by computeIfAbsent on first look-up. Only RECORD_BROKERS entries are ever
     * removed, by shutdownRecordBroker.
     */
    private static final Map<ProductType, HybridCache> HYBRID_CACHES = new ConcurrentHashMap<>();
    private static final Map<ProductType, RealTimeMonitor> REAL_TIME_MONITORS = new ConcurrentHashMap<>();
    private static final Map<ProductType, RecordBroker> RECORD_BROKERS = new ConcurrentHashMap<>();

    /**
     * Instance state reached through instance(). It is filled by addUserAgent and handed out live
     * by getUserAgents.
     */
    private final Set<String> userAgents = ConcurrentHashMap.newKeySet();
    /**
     * One listener per id, never removed; it is guarded by the class lock of getRecordListener.
     */
    private static final Map<String, ExpiringRecordListener> RECORD_LISTENERS = new HashMap<>();

    private MetricServerConfig() {
    }

    /**
     * Loads the settings of every product from the product directory.
     *
     * @return the number of products loaded
     */
    public static synchronized int load() throws IOException {
        // Clearing first drops products whose files were removed. An IOException while reading
        // leaves the cache partly filled, and any product still missing is later read lazily by
        // settings().
        SETTINGS.clear();
        Path dir = settingsDirectory();
        // A missing directory is not an error: the cache stays empty and 0 is returned.
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*" + SUFFIX)) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    // The suffix is stripped for the key: "abc.properties" gives "abc", and
                    // "default.properties" gives "default", the key of the empty serial.
                    SETTINGS.put(name.substring(0, name.length() - SUFFIX.length()), read(file));
                }
            }
        }
        AppLogger.getInstance().info(CLASS_NAME, "load", "Loaded settings of " + SETTINGS.size() + " products from " + dir);
        return SETTINGS.size();
    }

    /**
     * @return the setting, or null when it is not set
     */
    public static synchronized String getConfigValue(ProductType product, ConfigScope scope, String key) {
        // Property names join the enum constant's name and the key, so CUSTOMER_DATA with "limit"
        // reads "CUSTOMER_DATA.limit". A product not yet cached is read from disk first.
        return settings(product).getProperty(scope + "." + key);
    }

    public static String getString(ProductType product, ConfigScope scope, String key, String defaultValue) {
        String value = getConfigValue(product, scope, key);
        return value == null ? defaultValue : value;
    }

    public static boolean getBoolean(ProductType product, ConfigScope scope, String key, boolean defaultValue) {
        String value = getConfigValue(product, scope, key);
        // Only "true" in any case, after trimming, is true. " TRUE " gives true, while "yes" gives
        // false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInt(ProductType product, ConfigScope scope, String key, int defaultValue) {
        String value = getConfigValue(product, scope, key);
        try {
            // Unparsable values fall back to the default, including ones beyond int range such as
            // "3000000000". " 42 " gives 42.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static synchronized void setString(ProductType product, ConfigScope scope, String key, String value) {
        Properties props = settings(product);
        // The cache changes first, so if the write below fails, the new value is still seen until
        // the next load() re-reads the old file. The value must be non-null, as Properties rejects
        // nulls.
        props.setProperty(scope + "." + key, value);
        Path file = settingsDirectory().resolve(fileKey(product) + SUFFIX);
        try {
            Files.createDirectories(file.getParent());
            // Rewrites the whole file from the cached Properties in UTF-8, the charset read()
            // uses.
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(out, null);
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                    String.format("ERROR: Unable to save settings to %s. %s", file, e));
        }
    }

    public static void setBoolean(ProductType product, ConfigScope scope, String key, boolean value) {
        setString(product, scope, key, Boolean.toString(value));
    }

    /**
     * The metric server of a product or log source ("" is the master's): the server, port and
     * index pattern come from the system properties wc.reporter.metric.server (127.0.0.1),
     * wc.reporter.metric.port (9200) and wc.reporter.metric.index (default "*wc-%1$s,wc-%1$s-*" and
     * a slash: the id's own indexes, wc-&lt;id&gt; and wc-&lt;id&gt;-*, where "*" takes the place of
     * "" so that the master's are all of wc-*).
     */
    public static Optional<MetricServerConfiguration> getMetricServerConfig(String id) {
        MetricServerConfiguration config = new MetricServerConfiguration();
        config.setServer(System.getProperty("wc.reporter.metric.server", "127.0.0.1"));
        // A non-numeric port property throws NumberFormatException out of this call.
        config.setPort(Integer.parseInt(System.getProperty("wc.reporter.metric.port", "9200")));
        config.setIndex(String.format(System.getProperty("wc.reporter.metric.index", "*wc-%1$s,wc-%1$s-*/"), id.isEmpty() ? "*" : id));
        return Optional.of(config);
    }

    /**
     * The record listener of a product or log source: one MetricGenerator for each id, writing the
     * transactions to its metric server.
     */
    public static synchronized ExpiringRecordListener getRecordListener(String id) {
        // The first call for an id builds the writer and its metric client. Later calls return the
        // same MetricGenerator, so all writes and flushes for one id share it.
        return RECORD_LISTENERS.computeIfAbsent(id, key -> new MetricGenerator(new MetricIndexWriter(getMetricServerConfig(key).get())));
    }

    /**
     * The import's view of a customer (by its tenant): its metric server, record listener and
     * indexer (the same MetricGenerator, flushed after an import), its URL list for category lookups,
     * its default zone, and its configured record processors (none).
     */
    public static xmlLogfilesManager getLogfilesConfig(ProductType product) {
        return cfsCfgMaster.xmgr;
    }

    public static MetricServerConfiguration getMetricServer(ProductType key) {
        // Keyed by the tenant, whereas settings are keyed by the serial number.
        return getMetricServerConfig(key.getTenant()).get();
    }

    public static ExpiringRecordListener getRecordListener(ProductType key) {
        return getRecordListener(key.getTenant());
    }

    public static MetricGenerator getIndexer(ProductType key) {
        // The cast holds because getRecordListener only ever stores MetricGenerator instances.
        return (MetricGenerator) getRecordListener(key);
    }

    public static ListPlugin getCategories(ProductType key) {
        // Null until the start has called ListInfo.setListPlugin.
        return getListInfo(key).getListPlugin();
    }

    public static CustomerSettings getCustomerSettings(ProductType key) {
        return new CustomerSettings();
    }

    public static List<RecordProcessor> getRecordProcessors(ProductType key) {
        return List.of();
    }

    public static final class CustomerSettings {

        /**
         * @return the customer's default zone: the server's
         */
        public ZoneId getDefaults() {
            return ZoneId.systemDefault();
        }
    }

    public static PluginSource getPolicyStore(ProductType product) {
        return new PolicyStore(product);
    }

    /**
     * @return the job that a product's work reports to and is cancelled by; none outside the
     *         job queue, where the job hands on itself
     */
    public static CancellationToken getSession(ProductType product) {
        return null;
    }

    public static CompanyConfig getCompanyConfig(ProductType product) {
        return new CompanyConfig();
    }

    /**
     * The cloud companies, kept as a JSON array of company records in
     * &lt;myfiles&gt;/db/companies.json.
     */
    public static CompanyRegistry getCompanyRegistry(ProductType product) {
        return new CompanyRegistry();
    }

    public static Scheduler getScheduler() {
        return Scheduler.INSTANCE;
    }

    /**
     * Appends the record to logs/health.log.
     */
    public void addHealthRecord(HealthRecord record) {
        Path file = Paths.get(utilProductPaths.createLogsPath("health.log"));
        try {
            Files.createDirectories(file.getParent());
            // CREATE with APPEND creates the file when it is absent and otherwise adds one line,
            // the record's toString.
            Files.writeString(file, record + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                    String.format("ERROR: Unable to save health record %s. %s", record, e));
        }
    }

    public static final class CompanyConfig {

        /**
         * @return the server's time zone
         */
        public ZoneId getServerConfiguration() {
            return ZoneId.systemDefault();
        }
    }

    public static final class CompanyRegistry {

        public CompanyRegistry getCompanies() {
            return this;
        }

        public List<CompanyRecord> getRecords() {
            Path file = Paths.get(utilProductPaths.createDbPath("companies.json"));
            try {
                // Read from disk on every call, with no caching. A missing file gives an empty
                // list, and a read or parse error is reported and also gives an empty list.
                return Files.exists(file) ? new ObjectMapper().readValue(file.toFile(), new TypeReference<List<CompanyRecord>>() { })
                        : List.of();
            } catch (IOException e) {
                ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                        String.format("ERROR: Unable to read companies from %s. %s", file, e));
                return List.of();
            }
        }
    }

    /**
     * Runs the scheduled tasks, each first at its first date and then after each repeat delay.
     */
    public static final class Scheduler {

        private static final Scheduler INSTANCE = new Scheduler();
        private final Timer timer = new Timer("Scheduler", true);
        private final Map<String, ScheduledTask> tasks = new ConcurrentHashMap<>();

        public void schedule(ScheduledTask task) {
            // Replaces any task of the same name. Since Timer refuses a TimerTask that was
            // cancelled or already scheduled, each call needs a fresh task object.
            cancel(task.getName());
            tasks.put(task.getName(), task);
            // Fixed rate: runs missed while the timer was late are made up in quick succession.
            // The timer's daemon thread does not keep the program alive.
            timer.scheduleAtFixedRate(task, task.getFirstDate(), task.getRepeatDelay());
            AppLogger.getInstance().info(CLASS_NAME, "schedule", "Scheduled " + task.getName() + " first at " + task.getFirstDate());
        }

        /**
         * Stops the task of that name, if one is scheduled.
         */
        public void cancel(String name) {
            ScheduledTask task = tasks.remove(name);
            if (task != null) {
                task.cancel();
            }
        }
    }

    public static Customers getCustomers() {
        return new Customers();
    }

    public static ScheduleManager getScheduleManager(ProductType product) {
        return ScheduleManager.forProduct(product);
    }

    public static ScheduleSettings getScheduleSettings(ProductType product) {
        return new ScheduleSettings(product);
    }

    /**
     * The products the server keeps: itself ("") and each one with settings.
     */
    public static final class Customers {

        public List<String> getSerialNumbers() {
            List<String> serials = new ArrayList<>(List.of(""));
            // An absent directory throws here, leaving only the server's own "". File order is
            // whatever the directory stream yields.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(settingsDirectory(), "*" + SUFFIX)) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    // "default.properties" holds the empty serial's settings, and "" is already in
                    // the list.
                    if (!name.equals("default" + SUFFIX)) {
                        serials.add(name.substring(0, name.length() - SUFFIX.length()));
                    }
                }
            } catch (IOException e) {
                // no settings folder: no product has settings
            }
            return serials;
        }
    }

    public static UserManager getUserManager() {
        return UserManager.INSTANCE;
    }

    /**
     * The web UI's users, kept as "name=role" lines in &lt;myfiles&gt;/db/users.properties.
     */
    public static final class UserManager {

        private static final UserManager INSTANCE = new UserManager();

        /**
         * @return the user, or null when there is no such user
         */
        public UserAccount getUser(String name) {
            Path file = Paths.get(utilProductPaths.createDbPath("users.properties"));
            try {
                // Re-reads the file on every call. An unknown name, a missing file and a read
                // error all give null.
                String role = Files.exists(file) ? read(file).getProperty(name) : null;
                return role == null ? null : new UserAccount(name, role);
            } catch (IOException e) {
                ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                        String.format("ERROR: Unable to read users from %s. %s", file, e));
                return null;
            }
        }
    }

    /**
     * @return the program's syslog ports; one manager serves every product
     */
    public static SyslogManager getSyslogManager(ProductType product) {
        return SYSLOG_MANAGER;
    }

    public static MetricServerConfig instance() {
        return INSTANCE;
    }

    /**
     * @return the user agents (and domains) the list archive names
     */
    public Set<String> getUserAgents() {
        return userAgents;
    }

    public void addUserAgent(String userAgent) {
        userAgents.add(userAgent);
    }

    /**
     * @return the customizations of the URL list; one list serves every product, so they are one
     */
    public static DomainHitCounter forProduct(ProductType product) {
        return LIST_CUSTOMIZATIONS;
    }

    /**
     * @return the URL list the program started; one list serves every product
     */
    public static ListInfo getListInfo(ProductType product) {
        return LIST_INFO;
    }

    /**
     * The program's URL list plugin, set by the start.
     */
    public static final class ListInfo {
        /**
         * volatile, so a plugin set by the start is seen by every thread. Every method below
         * throws NullPointerException while it is unset.
         */
        private volatile nativeListPluginV7 listPlugin;

        public nativeListPluginV7 getListPlugin() {
            return listPlugin;
        }

        public void setListPlugin(nativeListPluginV7 listPlugin) {
            this.listPlugin = listPlugin;
        }

        public Set<CategoryInfo> getCategories() {
            // Copies into a new set, so callers can change it without touching the plugin's own.
            return new HashSet<>(listPlugin.getCategories());
        }

        public CategoryInfo getCategory(int index) {
            return listPlugin.getCategory(index);
        }

        /**
         * @return the category of that name (case ignored), or null
         */
        public CategoryInfo getCategoryByName(String name) {
            // Returns the first match in the plugin's order; name must not be null.
            return listPlugin.getCategories().stream().filter(category -> name.equalsIgnoreCase(category.getName())).findFirst().orElse(null);
        }

        public Set<AppSiteInfo> getApplications() {
            return new HashSet<>(listPlugin.getAppSites());
        }

        public AppSiteInfo getApplication(int id) {
            return listPlugin.getAppSite(id);
        }
    }

    /**
     * @param type "BLOCK" (block policies) or "SSL"
     * @return the product's policies of the type, as the proxy decisions read them
     */
    public static ServiceRegistry.Policies getPolicyStore(ProductType product, String type) {
        // "BLOCK" is passed on as "Block". Any other type, such as "SSL", is passed on as it is.
        return ServiceRegistry.policies(new RequestContext(product), "BLOCK".equals(type) ? "Block" : type);
    }

    public static ListEditor getListEditor(ProductType product) {
        return new ListEditor(product);
    }

    public static HybridCache getHybridCache(ProductType product) {
        return HYBRID_CACHES.computeIfAbsent(product, key -> new HybridCache());
    }

    /**
     * Stand-in for the sync with the hybrid peer (a cloud server linked with an on-premise one):
     * this server has no hybrid link, so there is no peer to sync with.
     */
    public static void syncHybrid(ProductType product) {
    }

    /**
     * What the hybrid peer was last sent of a product's list customizations; empty when it is to
     * be sent anew.
     */
    public static final class HybridCache {
        private volatile Optional<?> categoryData = Optional.empty();
        private volatile Optional<?> applicationData = Optional.empty();
        private volatile Optional<?> urlData = Optional.empty();

        public void setCategoryData(Optional<?> categoryData) {
            this.categoryData = categoryData;
        }

        public void setApplicationData(Optional<?> applicationData) {
            this.applicationData = applicationData;
        }

        public void setUrlData(Optional<?> urlData) {
            this.urlData = urlData;
        }
    }

    public static RealTimeMonitor getRealTimeMonitor(ProductType product) {
        return REAL_TIME_MONITORS.computeIfAbsent(product, key -> new RealTimeMonitor());
    }

    /**
     * The live records of a product: each record enqueued is delivered to its real-time monitor and
     * to the listeners added to the broker, such as a syslog log source's (SyslogSource).
     */
    public static RecordBroker getRecordBroker(ProductType product) {
        return RECORD_BROKERS.computeIfAbsent(product, key -> {
            RecordListenerGroup listeners = new RecordListenerGroup();
            // A new broker's listener group starts with the product's real-time monitor. Further
            // listeners are added to the broker afterwards.
            listeners.addListener(getRealTimeMonitor(key));
            return new RecordBroker(listeners);
        });
    }

    /**
     * Shuts the product's record broker down: it delivers the records it holds, then closes its
     * listeners. The next look-up makes a new one.
     */
    public static void shutdownRecordBroker(ProductType product) {
        // Removed before shutdown, so a look-up during the shutdown already gets a new broker
        // instead of the closing one.
        RecordBroker broker = RECORD_BROKERS.remove(product);
        if (null != broker) {
            broker.shutdown();
        }
    }

    private static Properties settings(ProductType product) {
        // Lazy load for a file key that load() did not cache. A read failure is reported and an
        // empty set is cached, so look-ups give defaults until load() runs again.
        return SETTINGS.computeIfAbsent(fileKey(product), key -> {
            Path file = settingsDirectory().resolve(key + SUFFIX);
            try {
                return Files.exists(file) ? read(file) : new Properties();
            } catch (IOException e) {
                ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                        String.format("ERROR: Unable to read settings from %s. %s", file, e));
                return new Properties();
            }
        });
    }

    private static String fileKey(ProductType product) {
        // The empty serial maps to "default": "" uses "default.properties" and "abc" uses
        // "abc.properties".
        return product.getSerialNumber().isEmpty() ? "default" : product.getSerialNumber();
    }

    private static Path settingsDirectory() {
        return Paths.get(utilProductPaths.createDbPath("settings"));
    }

    private static Properties read(Path file) throws IOException {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Uses a UTF-8 Reader rather than the ISO-8859-1 that Properties.load(InputStream)
            // assumes, matching how setString writes.
            props.load(in);
        }
        return props;
    }
}
