/*
 * Holds the state of one proxied HTTP request and decides what the proxy does with it: category
 * lookup, block and coach decisions, safe-search rewriting, content-type and extension checks, SSL
 * inspection and throttling. A caller supplies the request through setRequest and recordClient,
 * starts an asynchronous DNS lookup with startDnsLookup, then calls isBlocked. isBlocked stores
 * the category index, search engine, throttle and last action, which applySafeSearch,
 * checkContentType, checkInspectSsl and getBlockMessageArgs read later. Static state is shared by
 * every request: the configuration set by configure, the local-address predicate built by
 * refreshLocalAddresses, and the per-context sets of counted and license-excluded user IDs kept by
 * monitorId. The nested SearchEngine enum recognizes search sites, pulls search terms out of query
 * strings and rewrites URLs or cookies to force safe search.
 */
package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.cf.server.cfsCfgMaster;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataSSL;
import wc.utils.utilBase64;
import wc.utils.utilProperties;

/**
 * an instance of this object is created to manage the data of a single proxy
 * request: site categorization data, policy results and other
 * request-specific data
 */
public class ProxyData {

    /**
     * Source tag passed to every logging call made by the outer class; DnsLookupTask and
     * SearchEngine use their own tags.
     */
    private static final String logSource = "proxyData";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_HTTP = "http";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_CONNECT = "CONNECT";
    public static final String METHOD_HEAD = "HEAD";
    public static final String PAC_PATH = "/proxy.pac";
    private static final String SUPPORT_IP = "203.0.113.10";

    /**
     * Each submitted DNS lookup runs on its own virtual thread, so a slow resolver does not hold a
     * pooled platform thread while the request thread waits in dnsFuture.get().
     */
    private static final ExecutorService asyncExecutor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Static and shared by all requests; toggleMalware flips it.
     */
    public static boolean malwareOn = false;
    /**
     * MessageFormat-style template: getBlockMessageArgs fills {0} with the configured coach URL
     * and {1} with the token from CoachTokens.create, and the form posts that token to coach.php.
     */
    public static final String COACH_MESSAGE_TEMPLATE = "<p>Coaching is enabled for this Web site. To bypass this block message and access "
            + "the Web site <a href=\"#\" onclick=\"document.forms[0].submit();\">click here</a>. This action will be logged. "
            + "</p><form id=\"c\" action=\"{0}/coach.php\" method=\"post\">"
            + "<input type=\"hidden\" id=\"id\" name=\"id\" value=\"{1}\" />"
            + "</form>";

    /**
     * Recognized search sites. fromUrl picks one from the destination host and URI,
     * extractSearchTerms reads its query parameters, and needsSafeSearch and applySafeSearch
     * enforce its safe-search setting.
     */
    public enum SearchEngine {
        GOOGLE("Google"),
        YAHOO("Yahoo"),
        BING("Bing"),
        LIVE("Live"),
        YOUTUBE("YouTube"),
        REDDIT("Reddit"),
        DUCKDUCKGO("DuckDuckGo")
        ;

        private final String logTag = "SEARCH_SITES_ENUM";

        /**
         * The rewriters and the pattern are static because they are shared by all constants; an
         * enum cannot read its own static fields from its constructor, so they are built in the
         * static block.
         */
        private static final RegexRewriter adltRewriter;
        private static final Pattern prefPattern;
        private static final RegexRewriter prefRewriter;

        static {
            // The rules are written as slash-delimited pattern, replacement and flags. The first
            // raises an existing ADLT value of DEMOTE or OFF to STRICT. The second matches only a
            // value that contains no "ADLT" anywhere and appends ";
            // SRCHHPGUSR=NEWWND=0&ADLT=STRICT" to it.
            adltRewriter = new RegexRewriter();
            adltRewriter.addRule("/(.*)ADLT=(DEMOTE|OFF)(.*)/$1ADLT=STRICT$3/i");
            adltRewriter.addRule("/(^(?:(?!ADLT).)*$)/$1; SRCHHPGUSR=NEWWND=0&ADLT=STRICT/i");
            // Matches cookie values whose PREF entry already carries f2=8000000. prefRewriter
            // otherwise inserts it at the front of the PREF value, e.g. "PREF=hl=en; x=1" becomes
            // "PREF=f2=8000000&hl=en; x=1".
            prefPattern = Pattern.compile(".*PREF=[^;]*f2=8000000[^;]*;.*");
            prefRewriter = new RegexRewriter();
            prefRewriter.addRule("/(.*)PREF=([^;]*);(.*)/$1PREF=f2=8000000&$2;$3/i");
        }

        private final String displayName;

        private SearchEngine(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returns the parameter prefixes, each including its "=", that hold the search text for
         * this site. LIVE returns none, so extractSearchTerms never yields terms for it.
         */
        private String[] queryParamNames() {
            if (this == GOOGLE
                    || this == REDDIT
                    || this == DUCKDUCKGO) {
                return new String[] {"q="};
            } else if (this == YAHOO) {
                return new String[] {"p=", "command="};
            } else if (this == BING) {
                return new String[] {"query=", "q="};
            } else if (this == LIVE) {
                return new String[] {};
            } else if (this == YOUTUBE) {
                return new String[] {"q=", "search_query="};
            }
            return new String[] {};
        }

        /**
         * Returns an empty list for a null or empty query. Example for GOOGLE with
         * "q=Red+Cars&hl=en": the query is lowercased to "q=red+cars&hl=en", "+" becomes "%20",
         * and splitting on "&" gives "q=red%20cars" and "hl=en". Only the first parameter starts
         * with "q=", so the result is ["red", "cars"].
         */
        public List<String> extractSearchTerms(String query) {
            final List<String> terms = new ArrayList<>();
            if (query != null && !query.isEmpty()) {
                // Lowercasing here means blocked-term matching is case-insensitive on the query
                // side. Other percent-escapes are left encoded, so only "+" and "%20" separate
                // words.
                final String[] params = query.toLowerCase().replaceAll("\\+", "%20").split("&");
                final String[] paramNames = queryParamNames();
                for (final String param : params) {
                    for (final String name : paramNames) {
                        // startsWith on the whole parameter means "aq=x" does not match "q=".
                        // Empty values such as "q=" are skipped. If a parameter matched two
                        // prefixes its terms would be added twice.
                        if (param.startsWith(name) && !param.substring(name.length()).isEmpty()) {
                            terms.addAll(Arrays.asList(param.substring(name.length()).split("%20")));
                        }
                    }
                }
            }
            return terms;
        }

        /**
         * Returns true when the URL still lacks the site's safe-search marker. BING, LIVE and
         * YOUTUBE always return true because their setting lives in cookies, which applySafeSearch
         * rewrites on every request. REDDIT returns false.
         */
        public boolean needsSafeSearch(String url) {
            if (this == GOOGLE) {
                return !url.contains("&safe=active");
            } else if (this == YAHOO) {
                return !url.contains("&vm=r");
            } else if (this == BING || this == LIVE || this == YOUTUBE) {
                return true;
            } else if (this == DUCKDUCKGO) {
                return !url.contains("&kp=1");
            }
            return false;
        }

        /**
         * Enforces safe search by rebuilding the request line as method, URL plus marker, and
         * version separated by spaces, or by rewriting cookie headers. Example for GOOGLE: "GET
         * /search?q=x HTTP/1.1" becomes "GET /search?q=x&safe=active HTTP/1.1". REDDIT has no
         * branch and is left unchanged.
         */
        public void applySafeSearch(final HttpRequest request) {
            final String methodPrefix = "turnSafeSearchOn";

            if (this == GOOGLE) {
                request.setRequestLine(request.getMethod() + " " + request.getUrl() + "&safe=active " + request.getVersion());
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logTag, methodPrefix, "Applying " + this.name() + " safe search (" + request.getUrl() + ")");
                }
            } else if (this == YAHOO) {
                // Yahoo's vm parameter is switched in place from p to r when present. Otherwise
                // "&vm=r" is appended, so the URL never carries two vm values.
                if (request.getUrl().contains("&vm=p")) {
                    request.setRequestLine(request.getMethod() + " " + request.getUrl().replace("&vm=p", "&vm=r") + " " + request.getVersion());
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(logTag, methodPrefix, "Replacing " + this.name() + " safe search(" + request.getUrl() + ")");
                    }
                } else {
                    request.setRequestLine(request.getMethod() + " " + request.getUrl() + "&vm=r " + request.getVersion());
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(logTag, methodPrefix, "Applying " + this.name() + " safe search (" + request.getUrl() + ")");
                    }
                }
            } else if (this == YOUTUBE) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logTag, methodPrefix, "Applying " + this.name() + " safe search (" + request.getHeaderSummary() + ")");
                }
                // Both request and response cookie headers are rewritten. Values whose PREF
                // already has the flag are kept as they are; all others pass through prefRewriter.
                final String[] cookieHeaders = {"Set-Cookie", "Cookie"};
                for (final String header : cookieHeaders) {
                    final List<String> newCookieValues = new ArrayList<>();
                    for (String value : request.getHeaders(header)) {
                        // The new values are collected into a list before the header is removed,
                        // because removeHeader would otherwise drop the values still to be read.
                        newCookieValues.add(prefPattern.matcher(value).matches()
                                ? value : prefRewriter.apply(value));
                    }
                    // Remove-then-add keeps the number and order of header values while replacing
                    // their contents.
                    request.removeHeader(header);
                    for (String value : newCookieValues) {
                        request.addHeader(header, value);
                    }
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logTag, methodPrefix, "Applying " + this.name() + " safe search (" + request.getUrl() + ")");
                }
            } else if (this == LIVE || this == BING) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logTag, methodPrefix, "Applying " + this.name() + " safe search (" + request.getHeaderSummary() + ")");
                }
                final String[] cookieHeaders = {"Set-Cookie", "Cookie"};
                for (final String header : cookieHeaders) {
                    final List<String> newCookieValues = new ArrayList<>();
                    for (String value : request.getHeaders(header)) {
                        newCookieValues.add(adltRewriter.apply(value));
                    }
                    request.removeHeader(header);
                    for (String value : newCookieValues) {
                        request.addHeader(header, value);
                    }
                }
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logTag, methodPrefix, "Applying " + this.name() + " safe search (" + request.getUrl() + ")");
                }
            } else if (this == DUCKDUCKGO) {
                // Appends "&kp=1" in the same way as Google; needsSafeSearch stops it being
                // appended twice.
                request.setRequestLine(request.getMethod() + " " + request.getUrl() + "&kp=1 " + request.getVersion());
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logTag, methodPrefix, "Applying " + this.name() + " safe search (" + request.getUrl() + ")");
                }
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        public static SearchEngine fromUrl(String destination, String requestUri) {
            if (destination.contains("google.") && (requestUri.contains("search?") || requestUri.contains("/s?"))) {
                return GOOGLE;
            } else if (destination.contains("search.yahoo.")) {
                return YAHOO;
            } else if (destination.contains(".live.")) {
                return LIVE;
            } else if (destination.contains(".bing.")) {
                return BING;
            } else if (destination.contains(".youtube.")) {
                return YOUTUBE;
            } else if (destination.contains("reddit.") && requestUri.contains("search")) {
                return REDDIT;
            } else if (destination.contains("duckduckgo.")) {
                return DUCKDUCKGO;
            }
            return null;
        }
    }

    /**
     * The greedy group captures everything between the first quote after filename= and the last
     * quote in the header, e.g. `attachment; filename="a.exe"` gives a.exe. An unquoted filename
     * does not match.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(".*filename=\"(.*)\".*");
    public static final List<String> stringList = new ArrayList<>();

    /**
     * Until refreshLocalAddresses runs, no destination counts as local. The predicate is replaced
     * as a whole, so readers see either the old address set or the new one.
     */
    private static Predicate<String> localDestinationTest = (destination) -> false;

    public static final String UPDATE_HOST = "downloads.acme.example";
    public static final String UPDATE_IP = "203.0.113.20";

    /**
     * Per-request block policy evaluator, used by isBlocked and checkContentType for URL,
     * extension and content-type checks.
     */
    private final BlockRules blockRules;

    /**
     * Per-context license bookkeeping: IDs counted against the license, IDs refused because the
     * count went over it, and the time of the last over-limit notice. monitorId creates an
     * instance with both sets and guards it by synchronizing on the instance.
     */
    class MonitoredIds {

        /**
         * Both sets are null until monitorId fills them when it first creates the entry.
         */
        public Set<String> excludedIds, monitoredIds;
        /**
         * Starts at the epoch. isBlocked passes it to notifyExceeded and moves it forward only
         * when that call returns true.
         */
        public Date lastAccess = new Date(0);

        public MonitoredIds() {
        }

        /**
         * Callers hold the instance lock. Clears both sets and returns lastAccess to the epoch, so
         * the entry behaves like a newly created one.
         */
        public void reset() {
            monitoredIds.clear();
            excludedIds.clear();
            lastAccess = new Date(0);
        }
    }
    /**
     * Keyed by RequestContext id, or "000" in monitorId when the id is null. Entries are only
     * added or reset, never removed in this class.
     */
    private static final ConcurrentHashMap<String, MonitoredIds> monitoredIdsByUser = new ConcurrentHashMap<>();

    /**
     * Runs the monitored-count and last-access statistic updates later, keyed by context, instead
     * of on the request thread.
     */
    public static final DelayedRunner delayedRunner = new DelayedRunner(4, 10, TimeUnit.MINUTES);

    /**
     * Static and shared by all requests; configure must set it before isDestinationInterface,
     * isDestinationProxy or getBlockMessageArgs are called.
     */
    public static cfsCfgMaster config;
    private static String productName = "SAP";
    private static String productVersion = "3.0";

    /**
     * Must be set through setRequest before any method that reads it; most public methods
     * dereference it without a null check.
     */
    private HttpRequest request = null;
    private HttpResponse response = null;
    public int pendingCount = 0;
    public int pendingTotal = 0;

    private String clientAddress = null;

    private int clientPort = 0;
    private int proxyPort = 0;
    private int categoryIndex = 0;
    /**
     * Outcome of the last isBlocked call; isCoaching reads it.
     */
    private policyDataBlock.Action lastAction = policyDataBlock.Action.ALLOW;
	/**
	 * Set by isBlocked only when the request is allowed, so applySafeSearch never rewrites a
	 * blocked request.
	 */
	private SearchEngine searchSite = null;

    /**
     * Set by isBlocked when a throttle matches the category and user setting; null means
     * unthrottled.
     */
    private Throttle throttle = null;
    /**
     * Result of the last checkInspectSsl call, read back through isInspectSsl.
     */
    private boolean inspectSsl = false;

    public String notes = "";

    /**
     * "Basic" credentials built by configure. It stays null unless proxy auth is enabled with a
     * non-empty user.
     */
    public static String basicAuthHeader = null;

    public boolean bypass = false;
    /**
     * forceNoInspect takes priority over forceInspect in checkInspectSsl.
     */
    private boolean forceNoInspect = false;
	private final RequestContext context;
    private boolean forceInspect = false;
    public boolean ready = false;

    /**
     * Set by startDnsLookup. isDestinationInterface and isDestinationProxy block on it, so the
     * lookup must be started before either is called.
     */
    private Future<InetAddress> dnsFuture = null;

    /**
     * The context selects which tenant's categories, policies, licensing and settings are used by
     * every ServiceRegistry call in this instance.
     */
    public ProxyData(RequestContext context) {
        this.context = context;
        blockRules = new BlockRules();
    }

    /**
     * Installs the shared configuration, rebuilds the local-address set and builds the proxy auth
     * header. Example: user "u" with password "p" gives "Basic " plus the Base64 of "u:p".
     */
    public static void configure(cfsCfgMaster masterConfig) {
        config = masterConfig;
        refreshLocalAddresses();
        // When auth is disabled or the user is empty the header is left as it was, so a value from
        // an earlier configure call persists.
        if (config.isProxyAuthEnabled() && !config.getProxyAuthUser().equals("")) {
            basicAuthHeader = "Basic " + utilBase64.encode(config.getProxyAuthUser() + ":" + config.getProxyAuthPassword());
        }
    }

    /**
     * Clears only the per-decision results. The request, response, client address, ports, force
     * flags and DNS future are kept.
     */
    public void reset() {
        categoryIndex = 0;
        lastAction = policyDataBlock.Action.ALLOW;
        searchSite = null;
        throttle = null;
        inspectSsl = false;
    }

    /**
     * Collects the IP text and lowercased host name of every non-loopback site-local interface
     * address, then adds comma-separated entries from the wc.proxy.external.ip and
     * wc.proxy.external.hostname system properties. If enumerating the interfaces fails, only the
     * property entries are used.
     */
    public static void refreshLocalAddresses() {
        final String methodPrefix = "resetLocalIps";
        final Set<String> localIpsAndHosts = new HashSet<>();
        try {
            for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                for (final Enumeration<InetAddress> addrs = interfaces.nextElement().getInetAddresses(); addrs.hasMoreElements();) {
                    final InetAddress inetAddress = addrs.nextElement();
                    // isSiteLocalAddress limits this to private ranges such as 10/8 and
                    // 192.168/16, so public interface addresses are not treated as local unless
                    // listed in the properties.
                    if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {
                        localIpsAndHosts.add(inetAddress.getHostAddress());
                        // getHostName may do a reverse lookup; the name is lowercased because
                        // callers compare against lowercased destinations.
                        localIpsAndHosts.add(inetAddress.getHostName().toLowerCase());
                    }
                }
            }
        } catch (SocketException ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, methodPrefix, "ERROR: Unable to get local ip and hostname." + ex);
            }
        }

        // Split on "," without trimming, so "a, b" yields "a" and " b", and the second would never
        // equal a destination.
        final String extra_external_ips = System.getProperty("wc.proxy.external.ip", "");
        if (!extra_external_ips.isEmpty()) {
            localIpsAndHosts.addAll(Arrays.asList(extra_external_ips.split(",")));
        }

        final String extra_external_hosts = System.getProperty("wc.proxy.external.hostname", "");
        if (!extra_external_hosts.isEmpty()) {
            localIpsAndHosts.addAll(Arrays.asList(extra_external_hosts.split(",")));
        }

        // The predicate captures this call's set, so later changes to interfaces take effect only
        // when this method runs again.
        localDestinationTest = (destination) -> {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, "isDestinationLocalPredicate", "Checking destination (" + destination + ") for access to local " + localIpsAndHosts);
            }
            return localIpsAndHosts.contains(destination) || (destination.startsWith("127.") && destination.endsWith(".1"));
        };
    }

    /**
     * Exact string comparison, so another textual form of the same address does not match.
     * monitorId uses it to skip counting.
     */
    public static boolean isSupportIp(String ip) {
        return ip.equals(SUPPORT_IP);
    }

    /**
     * Same lookup as lookupCategory but always against the default context, not this request's own
     * context.
     */
    @Deprecated
    private int lookupCategoryDefault(String requestAddress) {
        return lookupCategory(requestAddress, RequestContext.getDefault());
    }

    /**
     * Returns 0 when the lookup throws, so 0 is the fallback category for any failure.
     */
    private int lookupCategory(String requestAddress, RequestContext context) {
        int categoryIndex = 0; // the referer's lookup must not replace the request's category
        try {
            // Lookup failures are logged and swallowed so a category service error never aborts
            // the request.
            categoryIndex = ServiceRegistry.categories(context).lookup(requestAddress);
        } catch (Exception ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(logSource, "getCategoryIndex", "ERROR: COULD NOT LOOKUP URL(" + requestAddress + ")!!!!!(" + ex + ").");
            }
        }
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(logSource, "getCategoryIndex", "Looked up (" + requestAddress + ") as category index (" + categoryIndex + ")");
        }
        return categoryIndex;
    }

    /**
     * Stores and returns the category of the current URL computed in the default context;
     * isBlocked computes it in the request's context instead.
     */
    @Deprecated
    public int currentCategory() {
        categoryIndex = lookupCategoryDefault(request.buildUrl(getDestinationHostname()));
        return categoryIndex;
    }

    /**
     * Decides the action for the current request. The category is always looked up first, so
     * getCategoryIndex and the block page have it even when filtering is skipped. Filtering
     * happens only when configuration is ready, the license is valid and listhack bypass is off.
     * The chosen action is also stored as lastAction.
     */
    public BlockRules.BlockResult isBlocked(String userName, String clientIP) {
        final String methodPrefix = "isBlocked";
        // Default result: allow, not a category block. It is returned unchanged whenever filtering
        // is skipped.
        BlockRules.BlockResult browsing_result = new BlockRules.BlockResult(policyDataBlock.Action.ALLOW, false);
        final String requestUrl = request.buildUrl(getDestinationHostname());
        categoryIndex = lookupCategory(requestUrl, context);
        // If any of these gates fails, the request is allowed without counting the user.
        if (cfsCfgMaster.state.isReady() && ServiceRegistry.licensing(context).getLicense().isValid() && !listhackInterface.getInstance().isBypassed()) {
            // Counting happens before the interface test, so even requests to the proxy's own
            // interface add the user to the license count.
            boolean counted = monitorId(userName, clientIP);
            if (isDestinationInterface()) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logSource, methodPrefix, "Destination is interface. Do not filter.");
                }
            } else if (!counted) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logSource, methodPrefix, "ERROR: User exceeded license. Do not filter.");
                }
                // The entry is looked up again by context id; monitorId has just created it for
                // that key.
                final String key = context.getId();
                final MonitoredIds monitoredIds = monitoredIdsByUser.get(key);
                if (ServiceRegistry.licensing(context).getLicense().notifyExceeded(monitoredIds.monitoredIds, monitoredIds.excludedIds, monitoredIds.lastAccess,
                        cfsCfgMaster.state.getLicenseSetting())) {
                    monitoredIds.lastAccess = new Date();
                }
            } else {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logSource, methodPrefix, "Checking block configuration now. ");
                }
                // Requests to the proxy's own server name are always allowed without consulting
                // the block rules.
                if (getDestinationHostname().equalsIgnoreCase(ServerInfo.getHostName())) {
                    browsing_result = new BlockRules.BlockResult(policyDataBlock.Action.ALLOW, false);
                } else {
                    browsing_result = blockRules.checkUrl(context, userName, requestUrl, categoryIndex);
                }
                // YouTube exceptions apply only to category blocks with BLOCK or COACH. They can
                // loosen the result to ALLOW_REFERER but never tighten it.
                if ((browsing_result.getAction() == policyDataBlock.Action.BLOCK || browsing_result.getAction() == policyDataBlock.Action.COACH)
                        && browsing_result.isCategoryBlock() && policyDataBlock.isYouTubeDomain(getDestinationHostname())) {
                    // Direct embedded or watch pages stay blocked.
                    if (requestUrl.contains("el=embedded") || requestUrl.contains("watch?v=")) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(logSource, methodPrefix, "Stop direct embedded video access! " + requestUrl);
                        }
                    } else if (requestUrl.endsWith("crossdomain.xml")) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(logSource, methodPrefix, "ALLOW crossdomain: " + requestUrl);
                        }
                        browsing_result.setAction(policyDataBlock.Action.ALLOW_REFERER);
                    } else if (requestUrl.contains(".googlevideo.com")) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(logSource, methodPrefix, "ALLOW video playback: " + requestUrl);
                        }
                        browsing_result.setAction(policyDataBlock.Action.ALLOW_REFERER);
                    } else {
                        // Otherwise the block is lifted only if the referring page itself is
                        // allowed for this user; with no Referer header the block stands.
                        final String referer = request.getHeader("Referer");
                        if (referer != null) {
                            // Moving from one watch page to another keeps the block, so an allowed
                            // video cannot lead to a blocked one.
                            if (referer.contains("watch?v=") && requestUrl.contains("watch?v=")) {
                                // Stop direct video to video referrer!
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().pproxy(logSource, methodPrefix, "Do not allow video (" + referer + ") from video (" + requestUrl + ")!");
                                }
                            } else {
                                // Uses a local variable, so the request's own categoryIndex field
                                // is not overwritten by the referer's category.
                                final int refererCategoryIndex = lookupCategory(referer, context);
                                final BlockRules.BlockResult refererResult = 
                                    blockRules.checkUrl(context, userName, referer, refererCategoryIndex);
                                if (refererResult.getAction().isAllowed()) {
                                    browsing_result.setAction(policyDataBlock.Action.ALLOW_REFERER);
                                }
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().pproxy(logSource, methodPrefix, "Checking referer: (" + referer
                                            + ") with cat Index: " + refererCategoryIndex + " -> "
                                            + browsing_result.getAction() + ". From (" + requestUrl + ")");
                                }
                            }
                        }
                    }
                }
                // Term, extension and throttle checks run only on allowed requests. The term and
                // extension checks both run, so when both hit, BLOCK_EXTENSION is the final
                // action.
                if (browsing_result.getAction().isAllowed()) {
                    // The search site is kept in the field for applySafeSearch, even when term
                    // blocking is off.
                    searchSite = SearchEngine.fromUrl(getDestinationHostname().toLowerCase(), request.getRequestUri().toLowerCase());
                    // Term blocking needs BLOCKTERMSENABLED for the customer and at least one
                    // extracted term that the customer's term list contains.
                    if (searchSite != null
                            && (ServiceRegistry.getBoolean(context, ServiceRegistry.ConfigScope.CUSTOMER_DATA, "BLOCKTERMSENABLED"))
                            && ServiceRegistry.searchTerms(context).containsBlocked(
                                    searchSite.extractSearchTerms(request.getQuery()))) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(logSource, methodPrefix, "Search term is blocked!");
                        }
                        browsing_result.setAction(policyDataBlock.Action.SEARCH_TERM);
                    }
                    // Checks the request path's extension against the user's policy for this
                    // category.
                    if (blockRules.isExtensionBlocked(request.getPath(), userName, categoryIndex, context)) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().pproxy(logSource, methodPrefix, "Extension is blocked!");
                        }
                        browsing_result.setAction(policyDataBlock.Action.BLOCK_EXTENSION);
                    }
                    // Re-checked because the term or extension checks above may have changed the
                    // action.
                    if (browsing_result.getAction().isAllowed()) {
                        // check for throttling
                        final long userThrottleSetting = new ReportConstants(ServiceRegistry.reportData(context)).getUserThrottle(userName);
                        // A throttle is chosen from the category and the user's throttle setting.
                        // A rate of 0 blocks with THROTTLE; any other rate is kept for the caller
                        // through getThrottle.
                        throttle = ServiceRegistry.throttles(context).find(categoryIndex, userThrottleSetting);
                        if (throttle != null) {
                            if (throttle.getRate() == 0) {
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().pproxy(logSource, methodPrefix, "THROTTLE: User (" + userName + ") throttled to 0 kbs! Block site.");
                                }
                                browsing_result.setAction(policyDataBlock.Action.THROTTLE);
                            } else {
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().pproxy(logSource, methodPrefix, "THROTTLE: User (" + userName + ") using throttle (" + throttle + ")");
                                }
                            }
                        }
                    }
                }
            }
        } else { // We're not ready to accurately analyze the request at this point.
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, methodPrefix, "ERROR: System not ready. Do not filter.");
            }
        }
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(logSource, methodPrefix, "*** User (" + userName
                    + ") -> Url (" + request.getUrl() + ") is ("
                    + browsing_result.getAction().toString() + ")");
        }
        // Recorded on every path, including the unfiltered ones, so isCoaching reflects this call.
        lastAction = browsing_result.getAction();
        return browsing_result;
    }

    /**
     * Rewrites the given request for safe search only when SAFESEARCHENABLED is set, isBlocked
     * found a search site, the URL has a query string and the site still needs it. It depends on
     * isBlocked having run first.
     */
    public void applySafeSearch(HttpRequest request) {
        if ((ServiceRegistry.getBoolean(context, ServiceRegistry.ConfigScope.CUSTOMER_DATA, "SAFESEARCHENABLED"))
			&& searchSite != null && request.getUrl().contains("?") && searchSite.needsSafeSearch(request.getUrl())) {
			searchSite.applySafeSearch(request);
		}
    }

    /**
     * Immutable result of checkContentType: the action plus the content type, or the file name
     * when an extension in Content-Disposition caused the block.
     */
    public static class ContentBlockResult {

        private final String contentType;
        private final policyDataBlock.Action action;

        public ContentBlockResult(policyDataBlock.Action action, String contentType) {
            this.contentType = contentType;
            this.action = action;
        }

        public String getContentType() {
            return contentType;
        }

        public policyDataBlock.Action getAction() {
            return action;
        }

        /**
         * Only content and extension blocks count; every other action, including ALLOW_REFERER, is
         * not blocked here.
         */
        public boolean isBlocked() {
            return action == policyDataBlock.Action.BLOCK_CONTENT || action == policyDataBlock.Action.BLOCK_EXTENSION;
        }
    }

    /**
     * Checks a response's content type and then its download file name. It needs the response set
     * and uses the categoryIndex left by isBlocked. Unlike isBlocked, it does not check license
     * validity before filtering.
     */
    public ContentBlockResult checkContentType(String userName, String clientAddress, String contentType, String url) {
        final String methodPrefix = "isContentTypeBlocked";
        ContentBlockResult browsing_result = new ContentBlockResult(policyDataBlock.Action.ALLOW, contentType);
        if (cfsCfgMaster.state.isReady() && !listhackInterface.getInstance().isBypassed()) {
            // Calls monitorId again, so a user first seen here is counted too; a repeated user is
            // not counted twice.
            final boolean counted = monitorId(userName, clientAddress);
            // Interface and over-license cases return ALLOW with a null content type, unlike the
            // default result, which keeps the given type.
            if (isDestinationInterface()) {
                browsing_result = new ContentBlockResult(policyDataBlock.Action.ALLOW, null);
            } else if (!counted) {
                browsing_result = new ContentBlockResult(policyDataBlock.Action.ALLOW, null);
            } else if (blockRules.isContentTypeBlocked(contentType, request.getPath(), url, userName, categoryIndex, context)) {
                browsing_result = new ContentBlockResult(policyDataBlock.Action.BLOCK_CONTENT, contentType);
            } else {
                // Responses without a Content-Disposition header keep the ALLOW result.
                final String contentDisposition = response.getHeader("content-disposition");
                if (contentDisposition != null) {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(logSource, methodPrefix, "Found Content-Disposition: " + contentDisposition);
                    }
                    final Matcher matcher = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
                    // find over a pattern wrapped in ".*" means any header containing a quoted
                    // filename matches. Example: `attachment; filename="setup.exe"` checks
                    // "setup.exe".
                    if (matcher.find()) {
                        final String filename = matcher.group(1);
                        if (blockRules.isExtensionBlocked(filename, userName, categoryIndex, context)) {
                            if (logging.getInstance().pproxyReady()) {
                                logging.getInstance().pproxy(logSource, methodPrefix, "Extension is blocked!");
                            }
                            browsing_result = new ContentBlockResult(policyDataBlock.Action.BLOCK_EXTENSION, filename);
                        }
                    }
                }
            }
        }

        // Logged for every outcome, with the action showing the actual decision.
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(logSource, methodPrefix, "*** User (" + userName
                    + ") -> Content-Type (" + browsing_result.contentType
                    + ") is BLOCKED (" + browsing_result.action + ")");
        }
        return browsing_result;
    }

    /**
     * True when the request targets this machine on an interface port, or names the update host or
     * IP on any port. A host counts as local by its resolved address or by its own name through
     * localDestinationTest.
     */
    public boolean isDestinationInterface() {
        final String methodPrefix = "isDestinationInterface";
        final String dest = getDestinationHostname().toLowerCase();

        boolean result = false;
        try {
            // Waits without a timeout for the lookup started by startDnsLookup. A null result,
            // from an unknown host, or an exception leaves the DNS test false, and the name test
            // still applies.
            final InetAddress dnsResult = dnsFuture.get();
            if (dnsResult != null) {
                result = localDestinationTest.test(dnsResult.getHostAddress());
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logSource, methodPrefix, "Checking DNS address(" + dnsResult + ") for interface match? " + result);
                }
            }
        } catch (InterruptedException | ExecutionException ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(logSource, methodPrefix, "ERROR: Interrupted looking for DNS for " + dest + ". " + ex);
            }
        }

        // With the default interface the ports are the fixed 9191 and 9090. Otherwise they come
        // from the configured primary and secondary interface ports.
        if (cfsCfgMaster.state.usesDefaultInterface()) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, methodPrefix, "Checking hostname(" + dest + ") at port" + " (" + request.getPort() + ") for access to interface at port (" + 9191 + ") or port (" + 9090 + ") or (" + config.getInterfacePort() + ")");
            }
            // Example: a destination resolving to a local site-local address on port 9191 gives
            // true, the same host on port 80 gives false, and the update host name gives true on
            // any port.
            result = (((result || localDestinationTest.test(dest)) && ((request.getPort() == 9191) || (request.getPort() == 9090)))
                    || (dest.equalsIgnoreCase(UPDATE_HOST))
                    || (dest.equalsIgnoreCase(UPDATE_IP)));
        } else {
            final InterfacePorts interfacePort = config.getInterfacePorts();
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, methodPrefix, "Checking hostname(" + dest + ") at port" + " (" + request.getPort() + ") for access to interface at port (" + interfacePort.getPrimaryPort() + ") or port (" + interfacePort.getSecondaryPort() + ")");
            }
            result = (((result || localDestinationTest.test(dest)) && ((request.getPort() == interfacePort.getPrimaryPort()) || (request.getPort() == interfacePort.getSecondaryPort())))
                    || (dest.equalsIgnoreCase(UPDATE_HOST))
                    || (dest.equalsIgnoreCase(UPDATE_IP)));
        }
        return result;
    }

    /**
     * Resolves one host name and records start and end times on the shared timer. An unknown host
     * gives null instead of an exception; any other failure reaches the caller as an
     * ExecutionException from Future.get.
     */
    private static class DnsLookupTask implements Callable<InetAddress> {
        private static final String lookupLogSource = "AsyncDnsLookup";
        private final String hostname;
        private final LookupTimer timer;

        public DnsLookupTask(String hostname, LookupTimer timer) {
            this.hostname = hostname;
            this.timer = timer;
        }

        @Override
        public InetAddress call() throws Exception {
            // The start time is taken on the worker thread, so it excludes the time the task
            // waited to start.
            timer.setStartTime(System.currentTimeMillis());
            try {
                return InetAddress.getByName(hostname);
            } catch (UnknownHostException ex) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(lookupLogSource, "call", String.format("ERROR: Unable to lookup dns for %s. %s", hostname, ex));
                }
                // Returning null lets callers treat an unresolvable host as not local instead of
                // failing.
                return null;
            } finally {
                // In finally, so the end time is recorded on success and on failure alike.
                timer.setEndTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Must follow setRequest, and recordClient in AP mode, since getDestinationHostname reads
     * them. The host is lowercased before lookup.
     */
    public void startDnsLookup(LookupTimer timer) {
        dnsFuture = asyncExecutor.submit(new DnsLookupTask(getDestinationHostname().toLowerCase(), timer));
    }

    public Future<InetAddress> getDnsFuture() {
        return dnsFuture;
    }

    /**
     * True when the request targets this proxy itself: a local destination, by resolved address or
     * name, on the proxy's own listening port.
     */
    public boolean isDestinationProxy() {
        final String methodPrefix = "isDestinationProxy";
        final String dest = getDestinationHostname().toLowerCase();

        boolean result = false;
        try {
            // Same blocking wait and failure handling as in isDestinationInterface.
            final InetAddress dnsResult = dnsFuture.get();
            if (dnsResult != null) {
                result = localDestinationTest.test(dnsResult.getHostAddress());
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logSource, methodPrefix, "Checking DNS address(" + dnsResult + ") for match? " + result);
                }
            }
        } catch (InterruptedException | ExecutionException ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(logSource, methodPrefix, "ERROR: Interrupted looking for DNS for " + dest + ". " + ex);
            }
        }

        // Outside AP mode the port to match is the one given to setProxyPort. In AP mode it is the
        // configured AP proxy port, and proxyPort appears only in the log.
        if (!cfsCfgMaster.state.isAp()) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, methodPrefix, "Checking hostname(" + dest + ") at port" + " (" + request.getPort() + ") for access to proxy at port (" + proxyPort + ")");
            }
            result = (((result || localDestinationTest.test(dest)) && (request.getPort() == proxyPort)));
        } else {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, methodPrefix, "Checking hostname(" + dest + ") at port" + " (" + request.getPort() + ") for access to proxy at port " + "(" + config.getApProxyPort() + ", " + proxyPort + ")");
            }
            result = (((result || localDestinationTest.test(dest)) && (request.getPort() == config.getApProxyPort())));
        }
        return result;
    }
    
    /**
     * Returns the request's host, or null if it has none and the proxy is not in AP mode. Callers
     * that lowercase or compare the result need a host to be present.
     */
    public String getDestinationHostname() {
        final String methodPrefix = "getDestinationHostname";
        String requestHost = null;
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(logSource, methodPrefix, "Original hostname (" + request.getHost() + "), " + "is AP (" + cfsCfgMaster.state.isAp() + ")");
        }
        final String host = request.getHost();
        if (host == null) {
            // In AP mode a missing host is taken from the Host header, or failing that from
            // DestinationTable by the client address and port saved by recordClient.
            if (cfsCfgMaster.state.isAp()) {
                if ((requestHost = request.getHeader("Host")) == null) {
                    requestHost = DestinationTable.getInstance().lookup(clientAddress, clientPort);
                }
                // The recovered host is written back to the request and its destination refreshed,
                // so later calls find it set and skip this lookup.
                request.setHost(requestHost);
                request.refreshDestination();
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(logSource, methodPrefix, "Hostname in data null, packet destination (" + request.getHost() + ")");
                }
            }
        }
        final String destination = request.getHost();
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(logSource, methodPrefix, "Returning (" + destination + ")");
        }

        return destination;
    }

    /**
     * Builds the positional arguments for the block page: user, URL, category name, company name,
     * user policy, extra block-page text and coach message, in that order. The category comes from
     * the last lookup stored in categoryIndex.
     */
    public Object[] getBlockMessageArgs(String userName, policyDataBlock.Action result, boolean isSsl) {
        String blocked_url = request.getUrl();
        // For SSL blocks the shown URL must read https.
        if (isSsl) { // force https in block message
            if (blocked_url.startsWith("http:")) {
                blocked_url = "https" + blocked_url.substring(4);
            } else if (!blocked_url.contains("https:")) {
                blocked_url = "https://" + blocked_url;
            }
        }
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pmed(logSource, "getBlockMsgArgs", "URL for coaching: " + blocked_url);
        }
        String coachMsg = "";
        // The coach message is empty unless the action is COACH. It is built from the stored or
        // default template with the coach URL and a token tying this user to the blocked URL.
        if (result == policyDataBlock.Action.COACH) {
            coachMsg = utilProperties.format(utilProperties.getPropValue("propBlockMessage", "Coach_Message", COACH_MESSAGE_TEMPLATE),
                new Object[]{config.getCoachUrl(), CoachTokens.create(userName, blocked_url)});
        }
        final String company_name = ServiceRegistry.getString(context, ServiceRegistry.ConfigScope.CUSTOMER_DATA, "COMPANYNAME");
        final String cat_name = ServiceRegistry.categories(context).getName(getCategoryIndex());
        return new Object[]{userName, blocked_url, cat_name, 
            company_name, BlockRules.getUserPolicy(context, userName), 
            config.getBlockPageExtra(), coachMsg};
    }

    /**
     * Records an ID seen matching against our rules and reports whether it
     * may be filtered, i.e. is not excluded because the license is exceeded.
     *
     * @param userName user name to be recorded
     */
    public boolean monitorId(String userName, String clientAddress) {
        // The returned value only tells whether the request may be filtered; ignored IDs return
        // true without being recorded.
        final String methodPrefix = "monitoredIdsAdd";

        // All requests with a null context id share the "000" entry.
        String key = ((context.getId()
                == null) ? "000" : context.getId());
        final MonitoredIds newMonitoredIds = new MonitoredIds();
        // putIfAbsent makes exactly one new entry win per key. Only the thread whose entry was
        // stored sizes and creates its sets, and the others use the stored entry.
        MonitoredIds monitoredIds = monitoredIdsByUser.putIfAbsent(key, newMonitoredIds);
        if (null == monitoredIds) {
            final int reportIdWidth = ServiceRegistry.reportIds(context).getCapacity();
            newMonitoredIds.monitoredIds = new HashSet<>(reportIdWidth);
            newMonitoredIds.excludedIds = new HashSet<>();
            monitoredIds = newMonitoredIds;
        }
        boolean result = true;
        // All reads and changes of this context's sets happen under the entry's lock, and so do
        // the reset methods.
        synchronized (monitoredIds) {
            // Names ending in "$" or "#" are treated as unauthenticated or computer accounts and
            // are never counted or excluded.
            if (userName.endsWith("$") || userName.endsWith("#")) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(logSource, methodPrefix, "Unauthenticated or computer name, do not count (" + userName + ")");
                }
            } else if (isSupportIp(clientAddress)) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(logSource, methodPrefix, "Acme IP, do not count(" + clientAddress + ")");
                }
            } else if (userName.equals("bypassed")) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(logSource, methodPrefix, String.format("Bypassed user, do not count(%s)", userName));
                }
            } else if (monitoredIds.excludedIds.contains(userName)) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(logSource, methodPrefix, "ID(" + userName + ") already excluded due to license exceeded.");
                }
                result = false;
            } else if (monitoredIds.monitoredIds.add(userName)) {
                // The new size is checked after adding. An ID that pushes the count over stays in
                // monitoredIds and is also put in excludedIds, so it keeps counting toward the
                // size.
                if (ServiceRegistry.licensing(context).getLicense().isExceeded(monitoredIds.monitoredIds.size())) {
                    monitoredIds.excludedIds.add(userName);
                    result = false;
                } else {
                    // The count is read when the task runs, not now, so a late run reports the
                    // size at that time.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            final MonitoredIds monitoredIds = monitoredIdsByUser.get(key);
                            int nIdsCnt;
                            synchronized (monitoredIds) {
                                nIdsCnt = monitoredIds.monitoredIds.size();
                            }
                            ServiceRegistry.stats().setMonitoredCount(key, nIdsCnt);
                        }
                    };
                    // Scheduled under the context key, and the last-access task under "LPA_" plus
                    // the key, so the two kinds of task use separate keys.
                    delayedRunner.schedule(key, runnable);
                }
            }

            // The timestamp is captured now, so the delayed task reports when the request was
            // seen, not when it ran.
            final long now = System.currentTimeMillis();
            final String keyLPA = "LPA_" + key;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ServiceRegistry.stats().setLastAccess(now, key);
                }
            };
            delayedRunner.schedule(keyLPA, runnable);
        }

        // Reads the set outside the lock, for logging only.
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(logSource, methodPrefix, "monitoredIds list(" + monitoredIds.monitoredIds.toString() + ")");
        }

        return result;
    }

    /**
     * productName and productVersion are static, so this setter changes them for every instance.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    /**
     * Saves the peer address and port; getDestinationHostname needs them in AP mode to find the
     * original destination.
     */
    public void recordClient(Socket socket) {
        clientAddress = socket.getInetAddress().getHostAddress();
        clientPort = socket.getPort();
    }

    public void setProxyPort(int proxy_port) {
        proxyPort = proxy_port;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public void setForceNoInspect(boolean aForceNoInspect) {
        forceNoInspect = aForceNoInspect;
    }

    public RequestContext getContext() {
        return context;
    }

    public void setForceInspect(boolean aForceInspect) {
        forceInspect = aForceInspect;
    }

    /**
     * Decides and stores whether this SSL connection is inspected: forceNoInspect wins, then
     * forceInspect, otherwise the "Default" SSL policy for the user, normalized host and the
     * categoryIndex from isBlocked.
     */
    public final boolean checkInspectSsl(String userName, String destination) {
        if (forceNoInspect)
        {
            inspectSsl = false;
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, "checkInspectSSL", "User (" + userName
                        + ") going to category index (" + categoryIndex 
                        + ") is inspection? FORCED: " + inspectSsl);
            }
        } else if (forceInspect) {
            inspectSsl = true;
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, "checkInspectSSL", "User (" + userName
                        + ") going to category index (" + categoryIndex 
                        + ") is inspection? FORCED: " + inspectSsl);
            }
        } else {
            // The policy is consulted only when neither force flag is set, so forced requests do
            // not depend on the SSL policy being present.
            final policyDataSSL ssl_policy = ServiceRegistry.policies(context, "SSL").get("Default");
            inspectSsl = !(forceNoInspect) && (ssl_policy.isInspect(
                    userName, HostUtil.normalize(destination), categoryIndex));
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(logSource, "checkInspectSSL", "User (" + userName
                        + ") going to (" + HostUtil.normalize(destination)
                        + ") with category index (" + categoryIndex 
                        + ") is inspection? " + inspectSsl);
            }
        }
        return inspectSsl;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public int getClientPort() {
        return clientPort;
    }

    /**
     * Joins name and version with " - ".
     */
    public String getVersionString() {
        return getProductName() + " - " + getProductVersion();
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public final Throttle getThrottle() {
        return throttle;
    }

    public final boolean isInspectSsl() {
        return inspectSsl;
    }

    /**
     * Returns 0 when no request for the context has been counted yet.
     */
    public static int countMonitoredIds(RequestContext context) {
        final MonitoredIds monitoredIds = monitoredIdsByUser.get(context.getId());
        if (monitoredIds == null) {
            return 0;
        }
        return monitoredIds.monitoredIds.size();
    }

    /**
     * Empties the context's sets and resets its notice time under the same lock monitorId uses;
     * the entry stays in the map.
     */
    public static void clearMonitoredIds(RequestContext context) {
        final MonitoredIds monitoredIds = monitoredIdsByUser.get(context.getId());
        if (monitoredIds != null) {
            synchronized (monitoredIds) {
                monitoredIds.reset();
            }
        }
    }

    /**
     * Resets every context's entry one at a time, each under its own lock.
     */
    public static final void clearAllMonitoredIds() {
        for (MonitoredIds monitoredIds : monitoredIdsByUser.values()) {
            synchronized (monitoredIds) {
                monitoredIds.reset();
            }
        }
    }

    /**
     * True only when the most recent isBlocked call returned COACH.
     */
    public boolean isCoaching() {
        return lastAction == policyDataBlock.Action.COACH;
    }

    /**
     * Exact, case-sensitive match on the request path.
     */
    public boolean isPacRequest() {
        return request.getPath().equals(PAC_PATH);
    }

    /**
     * Flips the shared static flag for all requests and returns a message with the new state.
     */
    public static String toggleMalware() {
        malwareOn = !malwareOn;
        return "Malware turned " + (malwareOn ? "ON!" : "OFF!");
    }
}
