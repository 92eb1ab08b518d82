/*
 * Exercises ProxyData's per-request decisions: category blocking, licence counting of monitored
 * ids, download filtering, safe-search rewriting, SSL inspection, block-page arguments and
 * recognition of requests aimed at the proxy itself. The single @BeforeAll appends proxy settings
 * to server.properties, starts the server, adds one supplemental host to each of two categories
 * and stores the customer's block and SSL policies, so every test shares that state. Most tests
 * build requests through request(), which sets the request and proxy port and runs the DNS lookup
 * before any check is made. Tests that set the wc.proxy.ap properties clear them in finally blocks
 * so later tests see the default mode.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.MetricServerConfig.ConfigScope;
import wc.cf.server.cfsServer;
import wc.utils.list.nativeListPluginV7;
import wc.utils.policy.policyDataBlock.Action;
import wc.utils.utilProductPaths;

class ProxyDataTest {

    /**
     * Shared policies and the company name are stored under this product; the licence test uses
     * its own product so that its block policy and id counting stay out of the other tests.
     */
    private static final ProductType CUSTOMER = new ProductType("I12", "Proxy customer");
    /**
     * Category indexes of the default list plugin; setup attaches one supplemental host to each,
     * so lookups of those hosts report these indexes.
     */
    private static final int SHOPPING = 3;
    private static final int GAMBLING = 6;

    @BeforeAll
    static void startServer() throws Exception {
        Path root = Paths.get(utilProductPaths.getRootDirectory());
        Files.createDirectories(root);
        // APPEND keeps whatever the file already holds, and the leading newline keeps the first
        // key off an unterminated last line; the settings are written before cfsServer.start(),
        // and the auth header, admin-interface and coaching-form tests depend on them.
        Files.writeString(root.resolve("server.properties"), "\nwc.proxy.external.hostname=proxy.example.com\n"
                + "wc.proxy.auth=true\nwc.proxy.auth.user=admin\nwc.proxy.auth.password=secret\n"
                + "wc.proxy.coach.url=http://127.0.0.1:9191\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        cfsServer.start();
        nativeListPluginV7 list = MetricServerConfig.getListInfo(ProductType.getDefault()).getListPlugin();
        list.addSupplementalUrl(list.getCategory(GAMBLING), "casino.i12.example", true);
        list.addSupplementalUrl(list.getCategory(SHOPPING), "secure.i12.example", true);
        // Runs after both additions so that the lookups in the tests categorise the two
        // supplemental hosts.
        list.reloadCustomEntriesAndCategories();
        set("COMPANYNAME", "Example Ltd");
        set("POLICY.Block.Default", "{\"extensions\":[\"exe\"],\"contenttypes\":[\"application/x-msdownload\"]}");
        set("POLICY.SSL.Default", "{\"categories\":[" + SHOPPING + "],\"excludedhosts\":[\"bank.example\"],\"excludedusers\":[\"ceo\"]}");
    }

    /**
     * Writes a customer-data setting for CUSTOMER, the scope the policies and company name are
     * read from in these tests.
     */
    private static void set(String key, String value) {
        MetricServerConfig.setString(CUSTOMER, ConfigScope.CUSTOMER_DATA, key, value);
    }

    /**
     * The request is set before startDnsLookup because the lookup works on that request's host;
     * proxy port 3128 is what the self-destination tests compare against.
     */
    private static ProxyData request(String head) {
        ProxyData pd = new ProxyData(new RequestContext(CUSTOMER));
        pd.setRequest(new HttpRequest(head));
        pd.setProxyPort(3128);
        pd.startDnsLookup(new LookupTimer());
        return pd;
    }

    /**
     * The block policy here blocks GAMBLING, yet ProxyData allows the request while BlockRules
     * alone blocks it, so the licence gate sits in ProxyData; safe search, coaching and throttling
     * likewise stay off.
     */
    @Test
    void withoutAValidLicenceABlockedCategoryIsAllowedAndNobodyCounted() {
        RequestContext context = new RequestContext(new ProductType("I12-licence", "Unlicensed customer"));
        MetricServerConfig.setString(context.getProduct(), ConfigScope.CUSTOMER_DATA, "POLICY.Block.Default", "{\"blocked\":[" + GAMBLING + "]}");
        MetricServerConfig.setBoolean(context.getProduct(), ConfigScope.CUSTOMER_DATA, "SAFESEARCHENABLED", true);
        ProxyData pd = new ProxyData(context);
        pd.setRequest(new HttpRequest("GET http://casino.i12.example/poker HTTP/1.1"));
        pd.startDnsLookup(new LookupTimer());

        // isBlocked runs before getCategoryIndex because it is the call that fills in the category
        // of the request.
        assertEquals(Action.ALLOW, pd.isBlocked("alice", "10.0.0.6").getAction());
        assertEquals(GAMBLING, pd.getCategoryIndex());
        assertEquals(Action.BLOCK, new BlockRules().checkUrl(context, "alice", "http://casino.i12.example/poker", GAMBLING).getAction());
        assertFalse(pd.isCoaching());
        assertNull(pd.getThrottle());
        // Checking an unlicensed user with isBlocked added no monitored id to this context.
        assertEquals(0, ProxyData.countMonitoredIds(context));
        HttpRequest search = new HttpRequest("GET http://www.google.com/search?q=x HTTP/1.1");
        pd.setRequest(search);
        // isBlocked is run again after the request is swapped so that applySafeSearch decides on
        // the search request; the URL stays as sent.
        pd.isBlocked("alice", "10.0.0.6");
        pd.applySafeSearch(search);
        assertEquals("http://www.google.com/search?q=x", search.getUrl());

        // Users are counted against the licence, which allows none; computer accounts are not.
        assertFalse(pd.monitorId("alice", "10.0.0.6"));
        assertTrue(pd.monitorId("PC01$", "10.0.0.7"));
        // Only the computer account was counted, so the count is 1.
        assertEquals(1, ProxyData.countMonitoredIds(context));
        // Monitored ids are kept per context, so clearing leaves the count at 0 again.
        ProxyData.clearMonitoredIds(context);
        assertEquals(0, ProxyData.countMonitoredIds(context));
    }

    @Test
    void downloadsAreBlockedByContentTypeOrAttachmentExtensionForUsersWithinTheLicence() {
        ProxyData pd = request("GET http://files.example.com/get?id=7 HTTP/1.1\nHost: files.example.com");
        // The attachment name in Content-Disposition is checked as well as the content type passed
        // in.
        pd.setResponse(new HttpResponse("HTTP/1.1 200 OK\r\nContent-Disposition: attachment; filename=\"setup.exe\""));
        // A computer account is not counted against the licence, so it is filtered.
        ProxyData.ContentBlockResult result = pd.checkContentType("PC01$", "10.0.0.5", "application/octet-stream", "http://files.example.com/get?id=7");
        assertEquals(Action.BLOCK_EXTENSION, result.getAction());
        assertEquals("setup.exe", result.getContentType());
        assertTrue(result.isBlocked());

        // The parameter after ';' does not stop the listed type from matching, and the
        // content-type block wins over the extension block for the same response.
        result = pd.checkContentType("PC01$", "10.0.0.5", "application/x-msdownload; charset=binary", "http://files.example.com/get?id=7");
        assertEquals(Action.BLOCK_CONTENT, result.getAction());

        // A user past the licensed count (the licence allows none here) passes unfiltered.
        assertEquals(Action.ALLOW, pd.checkContentType("alice", "10.0.0.6", "application/x-msdownload", "http://files.example.com/").getAction());
    }

    /**
     * Each engine is recognised from host and path, and its safe-search rewrite and search-term
     * extraction are checked.
     */
    @Test
    void searchEnginesGetSafeSearchAndTheirTermsExtracted() {
        HttpRequest google = new HttpRequest("GET http://www.google.com/search?q=Red+Apples HTTP/1.1");
        ProxyData.SearchEngine engine = ProxyData.SearchEngine.fromUrl(google.getHost(), google.getRequestUri());
        assertEquals(ProxyData.SearchEngine.GOOGLE, engine);
        // Terms are split on '+' and lowercased: "Red+Apples" gives "red" and "apples".
        assertEquals(List.of("red", "apples"), engine.extractSearchTerms(google.getQuery()));
        engine.applySafeSearch(google);
        // safe=active is appended to both the full URL and the query string.
        assertEquals("http://www.google.com/search?q=Red+Apples&safe=active", google.getUrl());
        assertEquals("q=Red+Apples&safe=active", google.getQuery());

        HttpRequest yahoo = new HttpRequest("GET http://search.yahoo.com/search?p=x&vm=p HTTP/1.1");
        ProxyData.SearchEngine.fromUrl(yahoo.getHost(), yahoo.getRequestUri()).applySafeSearch(yahoo);
        // Yahoo's vm=p is rewritten in place to vm=r rather than appended.
        assertEquals("/search?p=x&vm=r", yahoo.getRequestUri());

        HttpRequest bing = new HttpRequest("GET http://www.bing.com/search?q=x HTTP/1.1\nCookie: SRCHHPGUSR=ADLT=OFF; a=1\nCookie: b=2");
        ProxyData.SearchEngine.fromUrl(bing.getHost(), bing.getRequestUri()).applySafeSearch(bing);
        // Each Cookie header stays separate: the one holding SRCHHPGUSR has its ADLT value changed
        // to STRICT, and the one without it gets a SRCHHPGUSR entry appended.
        assertEquals(List.of("SRCHHPGUSR=ADLT=STRICT; a=1", "b=2; SRCHHPGUSR=NEWWND=0&ADLT=STRICT"), bing.getHeaders("cookie"));

        HttpRequest youtube = new HttpRequest("GET http://www.youtube.com/results?search_query=cats HTTP/1.1\nCookie: PREF=hl=en; x=1");
        ProxyData.SearchEngine site = ProxyData.SearchEngine.fromUrl(youtube.getHost(), youtube.getRequestUri());
        assertEquals(List.of("cats"), site.extractSearchTerms(youtube.getQuery()));
        site.applySafeSearch(youtube);
        // f2=8000000 is put in front of the existing PREF values, and other cookies are left as
        // they were.
        assertEquals("PREF=f2=8000000&hl=en; x=1", youtube.getHeader("Cookie"));
        // The same host with a non-search path gives no engine, so the path takes part in the
        // match.
        assertNull(ProxyData.SearchEngine.fromUrl("www.google.com", "/maps?q=x"));
    }

    /**
     * The SSL policy inspects the SHOPPING category except for excluded hosts and users;
     * setForceInspect and setForceNoInspect override it.
     */
    @Test
    void sslInspectionFollowsTheDefaultSslPolicyUnlessForced() {
        ProxyData pd = request("CONNECT secure.i12.example:443 HTTP/1.1");
        pd.isBlocked("bob", "10.0.0.8");
        assertEquals(SHOPPING, pd.getCategoryIndex());
        assertTrue(pd.checkInspectSsl("bob", "secure.i12.example:443"));
        assertTrue(pd.isInspectSsl());
        // The host differs in case and has an extra label, so exclusions match case-insensitively
        // and cover subdomains.
        assertFalse(pd.checkInspectSsl("bob", "www.Bank.Example:443"));
        // The host is given without a port here, and the excluded user alone stops inspection.
        assertFalse(pd.checkInspectSsl("ceo", "secure.i12.example"));
        // Forcing inspection overrides the user exclusion.
        pd.setForceInspect(true);
        assertTrue(pd.checkInspectSsl("ceo", "secure.i12.example"));
        // setForceNoInspect wins even though force-inspect is still set.
        pd.setForceNoInspect(true);
        assertFalse(pd.checkInspectSsl("bob", "secure.i12.example"));
        // A host in GAMBLING, which is not among the policy's categories, is not inspected.
        assertFalse(request("CONNECT casino.i12.example:443 HTTP/1.1").checkInspectSsl("bob", "casino.i12.example"));
    }

    @Test
    void theBlockPageIsFilledWithTheCoachingFormForCoaching() {
        ProxyData pd = request("GET http://casino.i12.example/poker HTTP/1.1");
        pd.isBlocked("bob", "10.0.0.8");
        Object[] args = pd.getBlockMessageArgs("bob", Action.COACH, true);
        assertEquals(List.of("bob", "https://casino.i12.example/poker", "Gambling", "Example Ltd", "Default", ""),
                List.of(args).subList(0, 6));
        // Index 6 is the coaching form, which posts to coach.php under the configured coach URL.
        assertTrue(args[6].toString().contains("action=\"http://127.0.0.1:9191/coach.php\""), args[6].toString());
        // The hidden id field holds two word parts joined by a dot.
        assertTrue(args[6].toString().matches("(?s).*name=\"id\" value=\"[\\w-]+\\.[\\w-]+\".*"), args[6].toString());
        // For a plain block the form argument is empty.
        assertEquals("", pd.getBlockMessageArgs("bob", Action.BLOCK, false)[6]);
        assertEquals("http://casino.i12.example/poker", pd.getBlockMessageArgs("bob", Action.BLOCK, false)[1]);
    }

    @Test
    void requestsToTheProxyOrItsAdminInterfaceAreRecognised() {
        // The header is a static value built from the proxy auth settings when the server starts.
        assertEquals("Basic YWRtaW46c2VjcmV0", ProxyData.basicAuthHeader);
        // The loopback address on the port set in request() marks the request as addressed to the
        // proxy, and the path makes it a PAC request.
        ProxyData pd = request("GET http://127.0.0.1:3128/proxy.pac HTTP/1.1");
        assertTrue(pd.isDestinationProxy());
        assertTrue(pd.isPacRequest());
        assertFalse(pd.isDestinationInterface());

        // The configured external hostname on another port is treated as the admin interface.
        assertTrue(request("GET http://proxy.example.com:9191/admin HTTP/1.1").isDestinationInterface());
        // Another host on the proxy port is neither, so both host and port must match.
        ProxyData other = request("GET http://www.example.com:3128/ HTTP/1.1");
        assertFalse(other.isDestinationProxy());
        assertFalse(other.isDestinationInterface());
    }

    @Test
    void aPacRequestByPathIsForTheProxyItsHostHeaderNamesInAndOutsideTransparentMode() {
        // Both properties are set before any request is built and cleared in finally so that the
        // mode does not leak into other tests.
        System.setProperty("wc.proxy.ap.port", "3128");
        try {
            for (String ap : List.of("false", "true")) {
                System.setProperty("wc.proxy.ap", ap);
                ProxyData pd = request("GET /proxy.pac HTTP/1.1\nHost: 127.0.0.1:3128");
                assertTrue(pd.isPacRequest() && pd.isDestinationProxy(), "AP mode " + ap);
            }
        } finally {
            System.clearProperty("wc.proxy.ap");
            System.clearProperty("wc.proxy.ap.port");
        }
    }

    /**
     * Without a Host header in transparent mode, the destination comes from DestinationTable,
     * which is keyed by the client address and port.
     */
    @Test
    void inTransparentModeADestinationWithoutHostHeaderComesFromTheConnectionTable() throws Exception {
        System.setProperty("wc.proxy.ap", "true");
        try {
            ProxyData pd = new ProxyData(new RequestContext(CUSTOMER));
            pd.setRequest(new HttpRequest("GET /admin HTTP/1.1"));
            // A real connected socket pair on an ephemeral loopback port gives recordClient an
            // actual peer address and port.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
                    Socket accepted = server.accept()) {
                pd.recordClient(accepted);
                // Added after recordClient because the table key is the client address and port
                // that recordClient stores.
                DestinationTable.getInstance().add(pd.getClientAddress(), pd.getClientPort(), "proxy.example.com:9090");
            }
            // getDestinationHostname returns the host of the table entry without its port.
            assertEquals("proxy.example.com", pd.getDestinationHostname());
            // The DNS lookup comes after the table entry, so it resolves the host from the table
            // and the admin-interface check sees it.
            pd.startDnsLookup(new LookupTimer());
            assertTrue(pd.isDestinationInterface());
            // buildUrl keeps the port from the table entry: "/admin" becomes the 9090 URL.
            assertEquals("http://proxy.example.com:9090/admin", pd.getRequest().buildUrl(pd.getDestinationHostname()));
        } finally {
            System.clearProperty("wc.proxy.ap");
        }
    }
}
