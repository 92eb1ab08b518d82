package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfsServer;
import wc.utils.list.pluginCfgData;
import wc.utils.utilProductPaths;

/**
 * C5: a day's list changes, read from the plugin's list archive, applied to the metric index, and
 * the sessions of the changed applications analysed anew.
 */
class ListDownloadMetricUpdaterTest {

    /** A month's first list is a full list, whose lines the change log skips. */
    private static final int BACK = LocalDate.now(ZoneOffset.UTC).getDayOfMonth() == 2 ? 2 : 1;
    private static final LocalDate DAY = LocalDate.now(ZoneOffset.UTC).minusDays(BACK);
    private static final String RECENT = ZonedDateTime.now(ZoneOffset.UTC).minusHours(1).toString();

    @BeforeAll
    static void start() throws Exception {
        cfsServer.start();
    }

    private static String list(LocalDate day, String file) {
        return "Lists/" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "/Data/" + file;
    }

    /** Runs the update on an archive with the given change log of the day, then puts the plugin's archive back. */
    private static void update(MetricTestIndex index, String changes) throws Exception {
        Path war = Paths.get(new pluginCfgData().listFilenameGet());
        byte[] shipped = Files.readAllBytes(war);
        try {
            ListArchives.write(war.getParent().getParent(),
                    list(DAY.minusDays(3), "categories.csv"), "News,2,1,0,false,false,false,true,false\n"
                            + "Shopping,3,3,0,false,false,false,true,false\nSocial Networking,4,3,0,false,true,false,true,true\n",
                    list(DAY.minusDays(3), "tags.json"), "[{\"name\":\"Web Mail\",\"id\":1},{\"name\":\"Video Chat\",\"id\":2}]",
                    list(DAY.minusDays(3), "changes.log"), "old.example.org\t2\n",
                    list(DAY, "changes.log"), changes);
            new ListDownloadMetricUpdater(ListDownloadMetricUpdaterConfig.builder().setZone(ZoneOffset.UTC)
                    .setBackdate(Duration.ofDays(BACK)).setIndexPattern(index.name + "/")
                    .setPluginSource(MetricServerConfig.getPolicyStore(ProductType.DEFAULT))
                    .setConsumerFactory(ListDownloadSessionAnalyzeTask::new).build()).run();
        } finally {
            Files.write(war, shipped);
        }
    }

    @Test
    void c5ReTagsTheDocumentsOfTheDaysChangedDomains() throws Exception {
        try (MetricTestIndex index = new MetricTestIndex("c5",
                doc("domain", "example.com", "categorization", "Other", "category", "News", "datetime", RECENT),
                doc("domain", "example.co", "categorization", "Other", "category", "News", "datetime", RECENT),
                doc("domain", "chat.example.net", "categorization", "Other", "appsite", "Web Mail", "datetime", RECENT),
                doc("domain", "old.example.org", "categorization", "Other", "category", "Shopping", "datetime", RECENT))) {
            update(index, "example.com\t3\nchat.example.net\t4\t2\n");

            Map<String, JSONObject> docs = index.documents();
            assertEquals("Shopping", docs.get("0").getString("category"));
            assertEquals("News", docs.get("1").getString("category"));
            assertEquals("Social Networking", docs.get("2").getString("category"));
            assertEquals("Video Chat", docs.get("2").getString("appsite"));
            assertEquals("Shopping", docs.get("3").getString("category"));
        }
    }

    @Test
    void c5ThenAnalysesTheSessionsOfTheChangedApplicationsOnce() throws Exception {
        MetricServerConfig.setString(ProductType.DEFAULT, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG",
                "{\"minimumNumberOfHitsInSession\":2}");
        Path health = Paths.get(utilProductPaths.createLogsPath("health.log"));
        Files.deleteIfExists(health);
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).minusHours(2);
        JSONObject[] hits = new JSONObject[3];
        for (int i = 0; i < hits.length; i++) {
            hits[i] = doc("user", "alice", "domain", "mail.example.com", "url", "mail.example.com/" + i, "useragent", "Chrome",
                    "categorization", "Other", "visit", true, "datetime", hour.plusMinutes(i).toInstant().toString());
        }
        try (MetricTestIndex index = new MetricTestIndex("c5s", hits)) {
            update(index, "mail.example.com\t4\t1\nchess.example.com\t4\t2\n");

            assertEquals(3, index.documents().get("0").getJSONObject("session").getInt("hits"));
            String log = Files.readString(health);
            assertEquals(1, log.split("Session analysis ", -1).length - 1, log);
            assertTrue(log.contains("Session analysis [Web Mail] completed"), log);
        }
    }
}
