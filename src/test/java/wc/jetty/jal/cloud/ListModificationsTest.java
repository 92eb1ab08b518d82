/*
 * Drives ListModifications against a running cfsServer, whose list configuration the class writes
 * first, and checks the JSON that each call returns. Saved custom categories and applications are
 * checked three ways: in the category or application listing, in checkUrl matches, and in the
 * retagging of documents seeded into a MetricTestIndex. That retagging happens in the background
 * and is polled for. The later tests cover classification changes, the default block policy,
 * switching the list version, and third-party category sync with its URL cleanup job. Each test
 * uses its own serial number, except the two h10 tests, which share one.
 */
package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.MetricServerConfig;
import unnamed.MetricTestIndex;
import unnamed.ProductType;
import wc.cf.server.cfsServer;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.nativeListPluginV7;
import wc.utils.utilProductPaths;

class ListModificationsTest {

    /**
     * One hour before the run, in UTC and as an ISO-8601 string, so every seeded document carries
     * a current datetime rather than a fixed one.
     */
    private static final String RECENT = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1).toString();

    @BeforeAll
    static void startServer() throws Exception {
        // The plugin directory may not exist in a fresh product root, and writeString fails
        // without it.
        Files.createDirectories(Paths.get(utilProductPaths.getPluginDirectory()));
        // The backslashes escape the colons in properties-file syntax. The version 10 in both
        // remote entries is what h10 reads back from getListVersion and later rewrites to 9.
        Files.writeString(Paths.get(utilProductPaths.createPluginPath("listcfg.properties")),
                "remoteurl=http\\://lists.example.com/v10/data.war\nremoteftp=ftp\\://lists.example.com/v10/\nsessions=false\n");
        // Removes any data.war left by an earlier run, so the server starts from the same list
        // state every time.
        Files.deleteIfExists(Paths.get(nativeListPluginV7.dataDir(), "data.war"));
        // Started once for the whole class; the tests below read the list plugin that it loads.
        cfsServer.start();
    }

    @AfterAll
    static void stopServer() {
        cfsServer.stop();
    }

    /**
     * Searches the listing from getCategories(true) linearly by exact name and returns null when
     * nothing matches; the deletion check relies on that null.
     */
    private static JSONObject category(ListModifications lists, String name) {
        JSONArray categories = new JSONObject(lists.getCategories(true)).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("name").equals(name)) {
                return categories.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, until the document's field equals the
     * value. optString gives an empty string for a missing field, so a field that is not yet set
     * keeps the loop waiting. The document is returned even on timeout, so the caller's assertion
     * shows the value last seen instead of a bare timeout.
     */
    private static JSONObject waitFor(MetricTestIndex index, String id, String field, String value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(index.documents().get(id).optString(field)); i++) {
            Thread.sleep(100);
        }
        return index.documents().get(id);
    }

    @Test
    void h6SavedCategoryRetagsTheMetricDocumentsAndIsFoundByTheUrlCheck() throws Exception {
        // Document 0 has the domain the new category will list and document 1 has an unrelated
        // domain, so only the first should be retagged.
        try (MetricTestIndex index = new MetricTestIndex("h6",
                doc("domain", "intranet.h6.example", "categorization", "Other", "category", "Uncategorized", "datetime", RECENT),
                doc("domain", "elsewhere.h6.example", "categorization", "Other", "category", "Uncategorized", "datetime", RECENT))) {
            ListModifications lists = new ListModifications("test-h6", "admin");
            // The value "new" for category asks for a new category rather than an update of an
            // existing index.
            JSONObject saved = new JSONObject(lists.saveCategoryUrls(
                    "{\"category\":\"new\",\"categoryname\":\"Intranet H6\",\"urls\":[\"intranet.h6.example\"]}"));
            assertTrue(saved.getBoolean("success"), saved.toString());
            int id = saved.getJSONObject("response").getInt("id");
            // Custom categories get indexes from CUSTOM_CATEGORY_START_INDEX upward.
            assertTrue(id >= ListModifications.CUSTOM_CATEGORY_START_INDEX);
            assertEquals("[\"intranet.h6.example\"]", saved.getJSONObject("response").getJSONArray("urls").toString());
            // A second save under the same name is refused, even with an empty URL list.
            assertEquals("Category Intranet H6 already exists", new JSONObject(lists.saveCategoryUrls(
                    "{\"category\":\"new\",\"categoryname\":\"Intranet H6\",\"urls\":[]}")).getString("error"));

            JSONObject listed = category(lists, "Intranet H6");
            assertTrue(listed.getBoolean("custom"));
            // A fresh custom category is listed as not blocked, with blocked given as the string
            // "0".
            assertEquals("0", listed.getString("blocked"));
            // The URL has a scheme and a path, yet it matches the bare domain saved above; the
            // method Custom marks a match on a custom entry.
            JSONObject match = new JSONObject(lists.checkUrl("{\"url\":\"http://intranet.h6.example/home\"}")).getJSONArray("matches").getJSONObject(0);
            assertEquals("Intranet H6", match.getString("category"));
            assertEquals("Custom", match.getString("method"));

            // Retagging runs in the background, so document 0's category is polled for; document 1
            // is read once, right after it.
            assertEquals("Intranet H6", waitFor(index, "0", "category", "Intranet H6").getString("category"));
            assertEquals("Uncategorized", index.documents().get("1").getString("category"));

            assertTrue(new JSONObject(lists.deleteCategory(id)).getBoolean("success"));
            // After deletion the category no longer appears in the listing.
            assertEquals(null, category(lists, "Intranet H6"));
            // The name is stored with the angle brackets removed, as getCategoryData shows:
            // "<Quoted> H6" comes back as "Quoted H6".
            int quoted = new JSONObject(lists.saveCategoryUrls("{\"category\":\"new\",\"categoryname\":\"<Quoted> H6\",\"urls\":[\"quoted.h6.example\"]}"))
                    .getJSONObject("response").getInt("id");
            assertEquals("Quoted H6", new JSONObject(lists.getCategoryData(quoted)).getJSONObject("info").getString("name"));
            assertTrue(new JSONObject(lists.deleteCategory(quoted)).getBoolean("success"));
            // A save without a urls key throws JSONException instead of returning an error object.
            assertThrows(JSONException.class, () -> lists.saveCategoryUrls("{\"category\":\"new\",\"categoryname\":\"No URLs\"}"));
        }
    }

    @Test
    void h7SavedApplicationRetagsItsDocumentsByDomainOrReferer() throws Exception {
        // Document 1's own domain is a host the application does not list; it carries the
        // application's domain only in its referer.
        try (MetricTestIndex index = new MetricTestIndex("h7",
                doc("domain", "wiki.h7.example", "categorization", "Other", "datetime", RECENT),
                doc("domain", "cdn.h7.example", "referer", "https://wiki.h7.example/page", "categorization", "Other", "datetime", RECENT))) {
            ListModifications lists = new ListModifications("test-h7", "admin");
            // Category 5 files the new application under that list category, which both the
            // response and the URL check echo back.
            JSONObject saved = new JSONObject(lists.saveApplicationUrls(
                    "{\"application\":\"new\",\"category\":5,\"applicationname\":\"Wiki H7\",\"urls\":[\"wiki.h7.example\"]}"));
            assertTrue(saved.getBoolean("success"), saved.toString());
            JSONObject response = saved.getJSONObject("response");
            assertTrue(response.getInt("id") >= ListModifications.CUSTOM_APPLICATION_START_INDEX);
            assertEquals(5, response.getInt("category"));
            assertEquals("custom", response.getString("type"));
            assertTrue(lists.getApplications().contains("\"name\":\"Wiki H7\""));

            // A URL without a scheme is accepted. The category reported is the name of index 5, as
            // read from the default product's list info.
            JSONObject match = new JSONObject(lists.checkUrl("{\"url\":\"wiki.h7.example/page\"}")).getJSONArray("matches").getJSONObject(0);
            assertEquals("Wiki H7", match.getString("app"));
            assertEquals(MetricServerConfig.getListInfo(ProductType.getDefault()).getCategory(5).getName(), match.getString("category"));

            assertEquals("Wiki H7", waitFor(index, "0", "appsite", "Wiki H7").getString("appsite"));
            // Document 1 is retagged through its referer, because its domain is not among the
            // application's URLs.
            assertEquals("Wiki H7", waitFor(index, "1", "appsite", "Wiki H7").getString("appsite"));
            assertTrue(new JSONObject(lists.deleteApplication(response.getInt("id"))).getBoolean("success"));
            // After deletion the name is gone from the application listing.
            assertFalse(lists.getApplications().contains("Wiki H7"));
        }
    }

    @Test
    void h8ClassificationChangeIsSeenInTheCategories() {
        ListModifications lists = new ListModifications("test-h8");
        JSONObject news = category(lists, MetricServerConfig.getListInfo(ProductType.getDefault()).getCategory(2).getName());
        // Picks whichever of 1 and 2 category 2 does not have now, so the call always changes it:
        // a current value of 2 gives 1, and anything else gives 2.
        int changed = news.getInt("classification") == 2 ? 1 : 2;

        // Each entry gives a category index i and a classification c; success comes back as
        // compact JSON text.
        assertEquals("{\"success\":true}", lists.setCategoryClassifications("{\"classes\":[{\"i\":2,\"c\":" + changed + "}]}"));
        assertEquals(changed, category(lists, news.getString("name")).getInt("classification"));
        // An entry without c is rejected with this fixed string, spaces included, so it is
        // compared as text rather than parsed.
        assertEquals("{ \"error\" : \"Bad JSON data\" }", lists.setCategoryClassifications("{\"classes\":[{\"i\":2}]}"));
        // An object without a classes key yields an error object.
        assertEquals("No classes keyword for classification data.", new JSONObject(lists.setCategoryClassifications("{}")).getString("error"));
    }

    @Test
    void h9UrlCheckShowsTheListsMatchesAndTheDefaultBlockPolicy() {
        // Sets the default block policy of customer test-h9 to block category 5 before the
        // ListModifications is created.
        MetricServerConfig.setString(ProductType.fromSerialNumber("test-h9"), MetricServerConfig.ConfigScope.CUSTOMER_DATA,
                "POLICY.Block.Default", "{\"blocked\":[5]}");
        ListModifications lists = new ListModifications("test-h9");
        JSONObject checked = new JSONObject(lists.checkUrl("{\"url\":\"Games.Example.com/chess/opening\"}"));
        // The mixed-case host is echoed back in lower case, and success is the string "1", not a
        // number.
        assertEquals("games.example.com/chess/opening", checked.getString("url"));
        assertEquals("1", checked.getString("success"));
        // The first match is the list's own entry, with method Standard, for an application in
        // category 5, which the policy set above turns into BLOCK.
        JSONObject match = checked.getJSONArray("matches").getJSONObject(0);
        assertEquals("BLOCK", match.getString("blockorallow"));
        assertEquals("Online Chess", match.getString("app"));
        assertEquals("Standard", match.getString("method"));
        assertEquals(5, match.getInt("catindex"));
        assertEquals("Online games", match.getString("description"));

        // A host the list does not know still yields a match: the list's category 0, allowed.
        JSONObject none = new JSONObject(lists.checkUrl("{\"url\":\"nowhere.h9.example\"}")).getJSONArray("matches").getJSONObject(0);
        assertEquals(MetricServerConfig.getListInfo(ProductType.getDefault()).getCategory(0).getName(), none.getString("category"));
        assertEquals("ALLOW", none.getString("blockorallow"));
        // Without a url key, the error is returned as this fixed string.
        assertEquals("{ \"error\" : \"No URL to check\" }", lists.checkUrl("{}"));
    }

    @Test
    void h10ListVersionSwitchRewritesTheUrlsAndAsksForARepair() throws Exception {
        ListModifications lists = new ListModifications("test-h10");
        // The list loaded at server start reports version 10, taken from the remote entries
        // written in startServer.
        assertTrue(lists.isListLoaded());
        assertEquals(4, new JSONObject(lists.getPredefinedContentTypes()).getJSONArray("contentgroups").length());
        assertFalse(new JSONObject(lists.conversionReportAvailable()).getBoolean("reportavailable"));
        assertEquals(10, new JSONObject(lists.getListVersion()).getInt("version"));
        // REPAIR_FILE is the marker that a version switch leaves behind; the finally block deletes
        // it.
        Path repair = Paths.get(nativeListPluginV7.REPAIR_FILE);
        try {
            // Version 9 with sessions on rewrites both remote entries in listcfg.properties and
            // creates the repair marker.
            assertEquals("{\"success\":true}", lists.setListVersion("{\"version\":9,\"sessions\":true}"));
            JSONObject version = new JSONObject(lists.getListVersion());
            assertEquals(9, version.getInt("version"));
            assertTrue(version.getBoolean("sessions"));
            String saved = Files.readString(Paths.get(utilProductPaths.createPluginPath("listcfg.properties")));
            assertTrue(saved.contains("lists.example.com/v9/data.war") && saved.contains("lists.example.com/v9/"), saved);
            assertTrue(Files.exists(repair));
        } finally {
            // Switches back to 10 with sessions off, as startServer wrote it, even when an
            // assertion has failed, so the checks and tests that follow see the starting
            // configuration.
            lists.setListVersion("{\"version\":10,\"sessions\":false}");
            Files.deleteIfExists(repair);
        }
        assertEquals(10, new JSONObject(lists.getListVersion()).getInt("version"));
        // Not every version number is accepted; 11 is refused.
        assertEquals("Not a valid list version: 11", new JSONObject(lists.setListVersion("{\"version\":11,\"sessions\":true}")).getString("error"));
        // A request without the sessions key fails with this error, even though its version is
        // valid.
        assertEquals("Version Not-a-Number", new JSONObject(lists.setListVersion("{\"version\":10}")).getString("error"));
    }

    @Test
    void h10ThirdPartySyncAddsTheMetricIndexCategoriesTheListLacks() throws Exception {
        // One document has a category name the list lacks and the other has News, which the list
        // has, so a sync should add exactly one category.
        try (MetricTestIndex index = new MetricTestIndex("h10",
                doc("domain", "a.h10.example", "category", "Crypto H10", "datetime", RECENT),
                doc("domain", "b.h10.example", "category", "News", "datetime", RECENT))) {
            ListModifications lists = new ListModifications("test-h10");
            assertEquals(1, new JSONObject(lists.syncThirdPartyCategories()).getInt("numberofcategoriesadded"));
            assertTrue(category(lists, "Crypto H10").getBoolean("custom"));
            // A second sync adds nothing, because the category now exists.
            assertEquals(0, new JSONObject(lists.syncThirdPartyCategories()).getInt("numberofcategoriesadded"));
            int crypto = category(lists, "Crypto H10").getInt("index");
            // Saving under the existing index updates that category. Both entries name the same
            // host, once as a full https URL with a trailing slash and once bare.
            lists.saveCategoryUrls("{\"category\":\"" + crypto + "\",\"categoryname\":\"Crypto H10\",\"urls\":[\"https://mine.h10.example/\",\"mine.h10.example\"]}");
            int app = new JSONObject(lists.saveApplicationUrls("{\"application\":\"new\",\"category\":3,\"applicationname\":\"App X H10\","
                    + "\"urls\":[\"https://app.h10.example/\"]}")).getJSONObject("response").getInt("id");
            // The cleanup runs as a job on jobQueue; enqueue holds the job's id, which is above 0.
            int job = new JSONObject(lists.cleanupCustomUrlEntries()).getInt("enqueue");
            assertTrue(job > 0);
            // Waits up to about ten seconds until the application's URL has been reduced to the
            // bare host and the job has left the queue.
            for (int i = 0; i < 100 && (!lists.getApplicationUrls(app).contains("[\"app.h10.example\"]")
                    || jobQueue.getInstance().searchQueue(j -> j.getId() == job, false).hasMatches()); i++) {
                Thread.sleep(100);
            }
            // After cleanup, the two category entries have become the one bare host, with the
            // duplicate dropped.
            assertTrue(lists.getCategoryUrls(crypto).contains("\"urls\":[\"mine.h10.example\"]"), lists.getCategoryUrls(crypto));
            assertEquals("[\"app.h10.example\"]", new JSONObject(lists.getApplicationUrls(app)).getJSONArray("urls").toString());
            // The cleaned bare entry is what the URL check now matches.
            assertEquals("App X H10", new JSONObject(lists.checkUrl("{\"url\":\"app.h10.example\"}")).getJSONArray("matches").getJSONObject(0).getString("app"));
            // Turning third-party sync off is read back as thirdparty_category_sync false.
            assertTrue(new JSONObject(lists.setThirdPartyConfiguration(false)).getBoolean("success"));
            assertFalse(new JSONObject(lists.getThirdPartyConfiguration()).getBoolean("thirdparty_category_sync"));
        }
    }
}
