/*
 * Tests a list update left as data.war.NEW beside the plugin's archive. The update helper builds a
 * one-day archive holding a change log and a date line, starts the server, and waits until the
 * file is gone and no ListUpdateJob remains in the queue. It then checks the plugin's last date,
 * writes the shipped archive back and reloads the plugin, so later tests see the original list.
 * Two tests check what the change log does to documents in a MetricTestIndex; the third gives
 * ListUpdateJob a file that is not an archive.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfsServer;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.nativeListPluginV7;
import wc.utils.utilProductPaths;

/**
 * D4, C5: a downloaded list update waiting in the plugin's data folder, installed by the job that
 * the start queues for it; the changes of the update's day, applied to the metric index, and the
 * sessions of the changed applications analysed anew.
 */
class ListDownloadMetricUpdaterTest {

    /** A month's first list is a full list, whose lines the change log skips. */
    private static final int BACK = LocalDate.now().getDayOfMonth() == 2 ? 2 : 1;
    /**
     * DAY is yesterday, or two days back when today is the 2nd, so DAY never falls on the 1st. The
     * property set in update allows the update to reach back the same number of days.
     */
    private static final LocalDate DAY = LocalDate.now().minusDays(BACK);
    /**
     * One hour ago in UTC, so the seeded documents count as recent hits.
     */
    private static final String RECENT = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1).toString();

    private static String list(LocalDate day, String file) {
        // For example, changes.log on a day of the 20250101 form becomes
        // Lists/20250101/Data/changes.log.
        return "Lists/" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "/Data/" + file;
    }

    /**
     * Puts an update of the day's list with the given change log beside the plugin's archive,
     * starts the server, which installs it, then puts the plugin's archive back.
     */
    private static void update(String changes) throws Exception {
        Path war = Paths.get(nativeListPluginV7.dataDir(), "data.war");
        Path waiting = war.resolveSibling("data.war.NEW");
        // The shipped bytes are read before anything moves, so the finally block can restore them
        // whatever fails.
        byte[] shipped = Files.readAllBytes(war);
        System.setProperty("wc.reporter.list.backdateupdate.days", String.valueOf(BACK));
        try {
            // The archive is written in a temporary directory and then moved to the waiting name,
            // so that name appears only once the archive is complete.
            Files.move(ListArchives.write(Files.createTempDirectory("c5"), list(DAY, "changes.log"), changes,
                    list(DAY, "listdate.txt"), DAY + "+"), waiting);
            cfsServer.start();
            // Polls every 100 ms for at most 600 rounds, about a minute, while the .NEW file still
            // exists or a ListUpdateJob still matches in the queue.
            for (int i = 0; i < 600 && (Files.exists(waiting)
                    || jobQueue.getInstance().searchQueue(j -> j instanceof ListUpdateJob, false).hasMatches()); i++) {
                Thread.sleep(100);
            }
            // The plugin's last date, read as epoch milliseconds in the system zone, must equal
            // DAY, which shows the update was installed.
            assertEquals(DAY, LocalDate.ofInstant(Instant.ofEpochMilli(MetricServerConfig.getListInfo(ProductType.DEFAULT)
                    .getListPlugin().getLastDate()), ZoneId.systemDefault()));
        } finally {
            System.clearProperty("wc.reporter.list.backdateupdate.days");
            Files.write(war, shipped);
            // Reloading after the bytes are written back makes the plugin drop the update's list.
            MetricServerConfig.getListInfo(ProductType.DEFAULT).getListPlugin().reload();
        }
    }

    @Test
    void c5ReTagsTheDocumentsOfTheDaysChangedDomains() throws Exception {
        try (MetricTestIndex index = new MetricTestIndex("c5",
                doc("domain", "example.com", "categorization", "Other", "category", "News", "datetime", RECENT),
                doc("domain", "example.co", "categorization", "Other", "category", "News", "datetime", RECENT),
                doc("domain", "chat.example.net", "categorization", "Other", "appsite", "Web Mail", "datetime", RECENT),
                doc("domain", "shop.example.net", "categorization", "Other", "category", "News", "datetime", RECENT))) {
            // Each change line is tab-separated: a domain, a category index, and an optional third
            // field. The assertions below give the tags expected after the change.
            update("example.com\t3\nchat.example.net\t4\t2\n");

            Map<String, JSONObject> docs = index.documents();
            assertEquals("Shopping", docs.get("0").getString("category"));
            // example.co shares only a prefix with example.com and keeps News.
            assertEquals("News", docs.get("1").getString("category"));
            assertEquals("Social Networking", docs.get("2").getString("category"));
            assertEquals("Video Chat", docs.get("2").getString("appsite"));
            assertEquals("News", docs.get("3").getString("category"), "an older list's change is not applied");
        }
    }

    @Test
    void c5ThenAnalysesTheSessionsOfTheChangedApplicationsOnce() throws Exception {
        // A session needs at least two hits. The three hits seeded below come from one user, one
        // minute apart.
        MetricServerConfig.setString(ProductType.DEFAULT, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG",
                "{\"minimumNumberOfHitsInSession\":2}");
        Path health = Paths.get(utilProductPaths.createLogsPath("health.log"));
        // The health log is removed so that counting "Session analysis" lines covers this update
        // only.
        Files.deleteIfExists(health);
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).minusHours(2);
        JSONObject[] hits = new JSONObject[3];
        for (int i = 0; i < hits.length; i++) {
            hits[i] = doc("user", "alice", "domain", "mail.example.com", "url", "mail.example.com/" + i, "useragent", "Chrome",
                    "categorization", "Other", "visit", true, "datetime", hour.plusMinutes(i).toInstant().toString());
        }
        try (MetricTestIndex index = new MetricTestIndex("c5s", hits)) {
            // Two lines change, but only mail.example.com has documents. A single analysis is
            // expected, for that domain's application.
            update("mail.example.com\t4\t1\nchess.example.com\t4\t2\n");

            assertEquals(3, index.documents().get("0").getJSONObject("session").getInt("hits"));
            String log = Files.readString(health);
            // A split with limit -1 keeps trailing empty pieces, so the piece count less one is
            // the number of occurrences. The log itself is the failure message.
            assertEquals(1, log.split("Session analysis ", -1).length - 1, log);
            assertTrue(log.contains("Session analysis [Web Mail] completed"), log);
        }
    }

    @Test
    void d4ABadUpdateLeavesTheListInPlace() throws Exception {
        // The start makes sure the shipped archive and the plugin are in place before their state
        // is captured.
        cfsServer.start();
        Path war = Paths.get(nativeListPluginV7.dataDir(), "data.war");
        byte[] shipped = Files.readAllBytes(war);
        long date = MetricServerConfig.getListInfo(ProductType.DEFAULT).getListPlugin().getLastDate();
        Path bad = Files.writeString(war.resolveSibling("bad.war.NEW"), "not a list archive");
        try {
            // performJob is expected to return false and to leave both the archive bytes and the
            // plugin's last date as they were.
            assertFalse(new ListUpdateJob(bad).performJob());
            assertArrayEquals(shipped, Files.readAllBytes(war));
            assertEquals(date, MetricServerConfig.getListInfo(ProductType.DEFAULT).getListPlugin().getLastDate());
        } finally {
            Files.delete(bad);
        }
    }
}
