/*
 * Tests nativeListPluginV7 on list archives, which are zip files written by writeList. Each holds
 * a Lists/yyyyMMdd/Data folder with a date line, categories.csv and urls.json. The tests cover
 * lookups through the plugin that a started cfsServer loads, and the status and age derived from a
 * list's date. They also cover custom categories and supplemental URLs, which take effect after
 * reloadCustomEntriesAndCategories, and updates that merge into or replace the archive. After each
 * test the plugin is shut down, the server stopped and the archive deleted.
 */
package wc.utils.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.Category;
import unnamed.DomainHitCounter;
import unnamed.ListPlugin;
import unnamed.MetricServerConfig;
import unnamed.ProductType;
import unnamed.UrlRequest;
import wc.cf.server.cfsServer;
import wc.utils.war.warFileHandler;

class nativeListPluginV7Test {

    /**
     * Fields per line as categories.csv takes them; the second field is the category index, so
     * Uncategorized is 0 and News is 2.
     */
    private static final String CATEGORIES = "Uncategorized,0,3,0,false,false,false,true,false\nNews,2,1,0,false,false,false,true,false\n";
    /**
     * Every test writes, reads or expects this archive in the plugin's data directory.
     */
    private static final Path ARCHIVE = Paths.get(nativeListPluginV7.dataDir(), "data.war");

    /**
     * The plugin under test, shut down after each test if one was created.
     */
    private nativeListPluginV7 plugin;

    @AfterEach
    void stop() throws IOException {
        if (plugin != null) {
            plugin.shutdown();
        }
        cfsServer.stop();
        Files.deleteIfExists(ARCHIVE);
    }

    @Test
    void startCategorisesUrlsOfTheShippedArchive() throws Exception {
        // With no archive from this class present, the server loads a list that knows Games and
        // application site 3, although CATEGORIES does not.
        Files.deleteIfExists(ARCHIVE);
        cfsServer.start();
        plugin = MetricServerConfig.getListInfo(ProductType.getDefault()).getListPlugin();

        // The www prefix still matches the games entry, and the lookup also yields application
        // site 3.
        ListPlugin.LookupResult chess = plugin.lookupUrl("http://www.games.example.com/chess/board");
        assertEquals(5, chess.getCategory().getIndex());
        assertEquals("Games", chess.getCategory().getName());
        assertEquals(3, chess.getAppSite().getId());
        assertEquals(2, plugin.getCategory(new UrlRequest("https://news.example.org/today")).getIndex());
        // lookupUrl has no category for an unknown host, while getCategory falls back to index 0.
        assertNull(plugin.lookupUrl("http://unknown.example.com/").getCategory());
        assertEquals(0, plugin.getCategory(new UrlRequest("http://unknown.example.com/")).getIndex());

        // Hit matching depends on the path: the chess page matches and the poker page does not.
        assertTrue(plugin.isHitMatch("http://games.example.com/chess/1"));
        assertFalse(plugin.isHitMatch("http://games.example.com/poker"));
        assertTrue(plugin.isExcludeMatch("http://ads.example.com/banner"));
        assertFalse(plugin.isExcludeMatch("http://news.example.org/"));

        DomainHitCounter counter = MetricServerConfig.forProduct(ProductType.getDefault());
        // registerHitDomains returns an id for the domain set, and the plugin is reloaded before
        // it is asked about that id.
        int id = counter.registerHitDomains(List.of("tracked.example.com"));
        plugin.reloadPolicyEntries();
        assertTrue(plugin.isPolicyMatch("http://www.tracked.example.com/a", id));
        assertFalse(plugin.isPolicyMatch("http://news.example.org/", id));
        // The release is likewise followed by a reload before the last check.
        counter.releaseHitDomains(id);
        plugin.reloadPolicyEntries();
        assertFalse(plugin.isPolicyMatch("http://www.tracked.example.com/a", id));
    }

    @Test
    void statusFollowsTheArchiveAge() throws Exception {
        plugin = new nativeListPluginV7();
        // A plugin that was never started reports status 1002.
        assertEquals(1002, plugin.listStatusGet());

        // Maps days old to the expected status: 0 gives 0, 35 gives 1, 60 gives 1003 and 200 gives
        // 1001. Map.of has no fixed order, but each pass writes its own archive and starts a new
        // plugin.
        Map<Integer, Integer> statusByDaysOld = Map.of(0, 0, 35, 1, 60, 1003, 200, 1001);
        for (Map.Entry<Integer, Integer> days : statusByDaysOld.entrySet()) {
            writeList(ARCHIVE, LocalDate.now().minusDays(days.getKey()), null, "{\"domain\":\"news.example.org\",\"catindex\":2}");
            plugin = new nativeListPluginV7();
            assertTrue(plugin.startup(ARCHIVE.toString(), false, "S1"));
            assertEquals(days.getValue(), plugin.listStatusGet(), "list of " + days.getKey() + " days");
            // The age is the list's age minus two days, never below 0: 35 gives 33, and 0 gives 0.
            assertEquals(Math.max(0, days.getKey() - 2), plugin.listAgeGet());
            plugin.shutdown();
        }

        writeList(ARCHIVE, LocalDate.now().minusDays(60), null, "");
        plugin = new nativeListPluginV7();
        plugin.startup(ARCHIVE.toString(), false, "S1");
        // A 60-day-old list counts as an error age, and its status message says it has expired.
        assertTrue(plugin.isErrorAge(plugin.listStatusGet()));
        assertTrue(plugin.listStatusMessageGet().contains("expired"), plugin.listStatusMessageGet());
        plugin.shutdown();

        // A blockedSerials.xml that names S1 makes startup for S1 fail and puts the plugin in
        // error.
        writeList(ARCHIVE, LocalDate.now(), Map.of("Data/blockedSerials.xml", "<serials><serial>S1</serial></serials>"), "");
        plugin = new nativeListPluginV7();
        assertFalse(plugin.startup(ARCHIVE.toString(), false, "S1"));
        assertTrue(plugin.isError());
        plugin.shutdown();

        Files.delete(ARCHIVE);
        plugin = new nativeListPluginV7();
        // Without an archive, startup fails and the status is 1001, the same as for the
        // 200-day-old list.
        assertFalse(plugin.startup(ARCHIVE.toString(), false, "S2"));
        assertEquals(1001, plugin.listStatusGet());
    }

    @Test
    void customCategoriesAndUrlsAreLookedUpAfterReload() throws Exception {
        writeList(ARCHIVE, LocalDate.now(), null, "{\"domain\":\"news.example.org\",\"catindex\":2}");
        // Built for its own product S3 and that product's hit counter, rather than for the default
        // product.
        plugin = new nativeListPluginV7(new ProductType("S3", "Custom"), MetricServerConfig.forProduct(new ProductType("S3", "Custom")));
        assertTrue(plugin.startup(ARCHIVE.toString(), false, "S3"));

        int index = plugin.addNewCategory("Team Sites");
        // getCategory finds the new category only after this reload.
        assertTrue(plugin.reloadCustomEntriesAndCategories());
        Category team = plugin.getCategory(index);
        assertEquals("Team Sites", team.getName());
        plugin.addSupplementalUrl(team, "team.example.com", false);
        // A path pattern inside a domain that the list files under News.
        plugin.addSupplementalUrl(team, "news.example.org/team/*", false);
        plugin.setCategoryClassification(index, 2);
        plugin.renameCategory(index, "Teams");
        // The rename and the classification take effect with this reload.
        assertTrue(plugin.reloadCustomEntriesAndCategories());

        // The domain entry also matches its www subdomain.
        assertEquals(index, plugin.lookupUrl("http://www.team.example.com/x").getCategory().getIndex());
        assertEquals(index, plugin.lookupUrl("http://news.example.org/team/a").getCategory().getIndex());
        // Paths outside the pattern keep the list's category 2.
        assertEquals(2, plugin.lookupUrl("http://news.example.org/world").getCategory().getIndex());
        assertEquals("Teams", plugin.getCategory(index).getName());
        assertEquals(2, plugin.getCategory(index).getClassificationId());
        // Supplemental URLs come back in the order they were added.
        assertEquals(List.of("team.example.com", "news.example.org/team/*"), plugin.getSupplementalUrlsForCategory(team));

        plugin.removeAllSupplementalUrlsForCategory(team);
        assertTrue(plugin.reloadCustomEntriesAndCategories());
        // With its URLs removed, the custom host is unknown again.
        assertNull(plugin.lookupUrl("http://www.team.example.com/x").getCategory());
        assertTrue(plugin.removeCategory(index));
        assertTrue(plugin.reloadCustomEntriesAndCategories());
        // The index of a removed category gives null.
        assertNull(plugin.getCategory(index));
    }

    @Test
    void updateMergesOrReplacesTheArchive() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        writeList(ARCHIVE, yesterday, null, "{\"domain\":\"news.example.org\",\"catindex\":2}");
        plugin = new nativeListPluginV7();
        assertTrue(plugin.startup(ARCHIVE.toString(), false, "S4"));
        plugin.reloadCustomEntriesAndCategories(true);
        // The first archive does not know daily.example.org.
        assertNull(plugin.lookupUrl("http://daily.example.org/").getCategory());

        Path update = Paths.get(nativeListPluginV7.dataDir(), "data.war.NEW");
        // header.bin "0" with a protocols.xml; this update is merged, so the archive keeps
        // yesterday's list beside today's.
        writeList(update, LocalDate.now(), Map.of("header.bin", "0", "Data/protocols.xml", "<protocols/>"), "{\"domain\":\"daily.example.org\",\"catindex\":2}");
        assertTrue(plugin.update(update.toString(), ARCHIVE.toString()));
        assertTrue(plugin.reload());
        assertEquals(2, plugin.lookupUrl("http://daily.example.org/").getCategory().getIndex());
        assertEquals(2, plugin.lookupUrl("http://news.example.org/").getCategory().getIndex());
        // Both dated folders are present, yesterday's first.
        assertEquals(listKeys(yesterday, LocalDate.now()), lists(ARCHIVE));

        Path protocols = Paths.get(nativeListPluginV7.dataDir(), "protocols.xml");
        // getProtocols copies protocols.xml out of the archive to the given path.
        assertTrue(plugin.getProtocols(ARCHIVE.toString(), protocols.toString()));
        assertEquals("<protocols/>", Files.readString(protocols));

        // header.bin "1" with no protocols file; this update replaces the archive, and the update
        // file is removed afterwards.
        writeList(update, LocalDate.now(), Map.of("header.bin", "1"), "");
        assertTrue(plugin.update(update.toString(), ARCHIVE.toString()));
        assertFalse(Files.exists(update));
        assertEquals(listKeys(LocalDate.now()), lists(ARCHIVE));
        // The replacing list has no protocols.xml, so nothing can be extracted.
        assertFalse(plugin.getProtocols(ARCHIVE.toString(), protocols.toString()));
        assertTrue(plugin.shutdown());

        // With the repair marker present, constructing a plugin deletes both the archive and the
        // marker.
        Files.createFile(Paths.get(nativeListPluginV7.REPAIR_FILE));
        plugin = new nativeListPluginV7();
        assertFalse(Files.exists(ARCHIVE));
        assertFalse(Files.exists(Paths.get(nativeListPluginV7.REPAIR_FILE)));
    }

    private static List<String> listKeys(LocalDate... dates) {
        // BASIC_ISO_DATE gives yyyyMMdd, the same folder names that writeList uses.
        return java.util.Arrays.stream(dates).map(DateTimeFormatter.BASIC_ISO_DATE::format).toList();
    }

    private static List<String> lists(Path archive) throws IOException {
        // Lists the dated folders under /Lists, closing the archive even when listing throws.
        warFileHandler war = new warFileHandler(archive.toString());
        try {
            return war.listDirs("/Lists");
        } finally {
            war.close();
        }
    }

    /**
     * Writes a list archive with one list of that date: its date line, categories and URL
     * entries, and the other files given (paths under the list's folder).
     */
    private static void writeList(Path archive, LocalDate date, Map<String, String> files, String urls) throws IOException {
        // The list's folder: Lists/, then the date as yyyyMMdd, then a slash; every entry goes
        // under it.
        String list = "Lists/" + DateTimeFormatter.BASIC_ISO_DATE.format(date) + "/";
        Files.createDirectories(archive.getParent());
        try (OutputStream out = Files.newOutputStream(archive); ZipOutputStream zip = new ZipOutputStream(out)) {
            // The date line is the ISO date followed by a vertical bar.
            put(zip, list + "Data/listdate.txt", date + "|");
            put(zip, list + "Data/categories.csv", CATEGORIES);
            // An empty string writes an empty urls.json, which is a list with no URL entries.
            put(zip, list + "Data/urls.json", urls);
            // null means no further files.
            if (files != null) {
                for (Map.Entry<String, String> file : files.entrySet()) {
                    put(zip, list + file.getKey(), file.getValue());
                }
            }
        }
    }

    /**
     * Each entry is written as UTF-8 and closed before the next one starts, as ZipOutputStream
     * requires.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
