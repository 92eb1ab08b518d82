/*
 * Each accessor wraps the RequestContext in a small view. The view reads the customer's settings
 * from MetricServerConfig on every call, so a changed setting applies without building a new view.
 * List settings pass through listSetting, which lower-cases them, splits them on commas and trims
 * them. Categories go to the URL list plugin, Stats writes settings by the customer's serial
 * number, and Policies builds policy objects from JSON settings.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import wc.utils.list.nativeListPluginV7;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataSSL;

/**
 * The services a proxy request is decided with, for its customer: the URL list's categories,
 * the licence, the customer's settings (MetricServerConfig), blocked search terms, throttles,
 * policies and usage stats.
 */
public final class ServiceRegistry {

    /**
     * scope() maps these constants by name with valueOf, so each one must exist with the same name
     * in MetricServerConfig.ConfigScope or valueOf throws IllegalArgumentException.
     */
    public enum ConfigScope { CUSTOMER_DATA }

    private ServiceRegistry() {
    }

    public static boolean getBoolean(RequestContext context, ConfigScope scope, String key) {
        // A setting that is not set reads as false.
        return MetricServerConfig.getBoolean(context.getProduct(), scope(scope), key, false);
    }

    /**
     * @return the setting, or "" when it is not set
     */
    public static String getString(RequestContext context, ConfigScope scope, String key) {
        return MetricServerConfig.getString(context.getProduct(), scope(scope), key, "");
    }

    private static MetricServerConfig.ConfigScope scope(ConfigScope scope) {
        return MetricServerConfig.ConfigScope.valueOf(scope.name());
    }

    public static Categories categories(RequestContext context) {
        return new Categories(context);
    }

    public static LicensingService licensing(RequestContext context) {
        // Returns the same LicensingService instance whatever the context.
        return LicensingService.getInstance();
    }

    public static SearchTerms searchTerms(RequestContext context) {
        return new SearchTerms(context);
    }

    /**
     * @return the customer whose user and group data the reports use (see ReportConstants)
     */
    public static ProductType reportData(RequestContext context) {
        return context.getProduct();
    }

    public static Throttles throttles(RequestContext context) {
        return new Throttles(context);
    }

    public static ReportIds reportIds(RequestContext context) {
        return new ReportIds(context);
    }

    public static Stats stats() {
        // One Stats object serves every caller; the customer is picked by the key of each call.
        return Stats.INSTANCE;
    }

    /**
     * @param type "SSL" for SSL inspection policies, "Block" for block policies
     */
    public static Policies policies(RequestContext context, String type) {
        return new Policies(context, type);
    }

    private static List<String> listSetting(RequestContext context, String key) {
        final String value = getString(context, ConfigScope.CUSTOMER_DATA, key).toLowerCase(Locale.ROOT);
        // Example: " Casino, Poker ,," becomes " casino, poker ,,". split drops the trailing empty
        // strings, and trimming gives ["casino", "poker"]. An empty piece in the middle stays as
        // "". A blank value gives an empty list instead of [""]. The list is unmodifiable.
        return value.isBlank() ? List.of() : Arrays.stream(value.split(",")).map(String::trim).toList();
    }

    /**
     * The categories of the program's URL list (MetricServerConfig.getListInfo).
     */
    public static final class Categories {

        private final RequestContext context;

        private Categories(RequestContext context) {
            this.context = context;
        }

        /**
         * @return the category index of the URL's first match, 0 when it has none
         */
        public int lookup(String url) {
            final Category category = plugin().lookupUrl(url).getCategory();
            // A URL with no match has a null category and gives 0.
            return category == null ? 0 : category.getId();
        }

        /**
         * @return the category's name, or null when the list has no such category
         */
        public String getName(int index) {
            final Category category = plugin().getCategory(index);
            return category == null ? null : category.getName();
        }

        private nativeListPluginV7 plugin() {
            // Fetched on every call, so a reloaded list is seen. Both lookup and getName throw
            // IllegalStateException while no plugin is loaded.
            final nativeListPluginV7 plugin = MetricServerConfig.getListInfo(context.getProduct()).getListPlugin();
            if (plugin == null) {
                throw new IllegalStateException("The URL list is not loaded");
            }
            return plugin;
        }
    }

    /**
     * The customer's blocked search terms: the setting BLOCKTERMS, separated by commas.
     */
    public static final class SearchTerms {

        private final RequestContext context;

        private SearchTerms(RequestContext context) {
            this.context = context;
        }

        public boolean containsBlocked(List<String> terms) {
            final List<String> blocked = listSetting(context, "BLOCKTERMS");
            // The setting is read again on each call. Terms are lower-cased before the exact,
            // whole-term comparison, so "Casino" matches "casino" but "casinos" does not.
            return terms.stream().anyMatch(term -> blocked.contains(term.toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * The customer's throttles: a throttled user's rate applies to the categories of the setting
     * THROTTLECATEGORIES, separated by commas.
     */
    public static final class Throttles {

        private final RequestContext context;

        private Throttles(RequestContext context) {
            this.context = context;
        }

        /**
         * @param userThrottle the user's rate (kbps), negative when the user is not throttled
         * @return the throttle, or null when none applies
         */
        public Throttle find(int category, long userThrottle) {
            // Example: THROTTLECATEGORIES "12, 40" gives ["12", "40"]. Category 40 with
            // userThrottle 256 gives a Throttle of 256, and category 7 gives null. A negative rate
            // returns null before the setting is read. A rate of 0 is not negative and gives a
            // Throttle of 0.
            if (userThrottle < 0 || !listSetting(context, "THROTTLECATEGORIES").contains(Integer.toString(category))) {
                return null;
            }
            return new Throttle(userThrottle);
        }
    }

    /**
     * The customer's report ids: one for each user that is counted.
     */
    public static final class ReportIds {

        private final RequestContext context;

        private ReportIds(RequestContext context) {
            this.context = context;
        }

        /**
         * @return how many report ids there are room for (setting REPORTIDCAPACITY)
         */
        public int getCapacity() {
            // 1024 when the setting is not set.
            return MetricServerConfig.getInt(context.getProduct(), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "REPORTIDCAPACITY", 1024);
        }
    }

    /**
     * Usage stats, kept in each customer's settings: MONITOREDCOUNT and LASTACCESS.
     */
    public static final class Stats {

        private static final Stats INSTANCE = new Stats();

        private Stats() {
        }

        /**
         * @param key the customer's id
         */
        public void setMonitoredCount(String key, int count) {
            // The count is stored as decimal text in the customer's settings found by the serial
            // number key.
            MetricServerConfig.setString(ProductType.fromSerialNumber(key), MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                    "MONITOREDCOUNT", Integer.toString(count));
        }

        public void setLastAccess(long millis, String key) {
            // Stored as decimal text of the given milliseconds.
            MetricServerConfig.setString(ProductType.fromSerialNumber(key), MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                    "LASTACCESS", Long.toString(millis));
        }
    }

    /**
     * The customer's policies of one type, each a JSON setting "POLICY.&lt;type&gt;.&lt;name&gt;";
     * one that is not set has no rules.
     */
    public static final class Policies {

        private final RequestContext context;
        private final String type;

        private Policies(RequestContext context, String type) {
            this.context = context;
            this.type = type;
        }

        /**
         * @return a policyDataSSL for the type "SSL", else a policyDataBlock
         */
        @SuppressWarnings("unchecked")
        public <T> T get(String name) {
            // Example: type "Block", name "default" reads the setting "POLICY.Block.default".
            final String json = getString(context, ConfigScope.CUSTOMER_DATA, "POLICY." + type + "." + name);
            // An unset or blank setting becomes "{}", a policy with no rules. Text that is not
            // valid JSON makes JSONObject throw a JSONException.
            final JSONObject policy = new JSONObject(json.isBlank() ? "{}" : json);
            // The comparison is case-sensitive, so only "SSL" gives policyDataSSL. The unchecked
            // cast means a caller that asks for the wrong T gets a ClassCastException where it
            // assigns the result.
            return (T) ("SSL".equals(type) ? new policyDataSSL(policy) : new policyDataBlock(policy));
        }
    }
}
