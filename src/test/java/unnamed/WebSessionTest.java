/*
 * Tests web session analysis. A day of hits goes into a test index, and an analysis run marks each
 * hit as a visit or gives it a cause. It attaches a session record to the first hit of each
 * session, writes repeated URLs to a per-application file and records its health. The same
 * expectations are reached through several entry points: a direct populator run, an imported log,
 * a categorization update, the nightly task on premises and in the cloud, and a web call that
 * queues a run. The server is started and the shared settings are stored once before all tests,
 * and any test that replaces those settings puts them back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfsCfgMaster;
import wc.cf.server.cfsServer;
import wc.jetty.jal.cloud.FileUpload;
import wc.jetty.jal.cloud.WebSessions;
import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.utilProductPaths;

/**
 * Web sessions (C1-C4) on yesterday's hits of two users of one application, in the program's
 * list plugin and settings.
 */
class WebSessionTest {

    private static final String APP = "mail.example.com";
    /**
     * At least three hits make a session, and the tracker domain is listed as a hit domain. Its
     * hit is the one that ends up with the custom cause checked in assertSessions.
     */
    private static final String CONFIG = "{\"minimumNumberOfHitsInSession\":3,\"maximumRepetitiveUrl\":1,"
            + "\"hitDomains\":[\"tracker.example.net\"]}";
    /**
     * The start of yesterday in the system zone, so every hit lies inside the day that the nightly
     * task analyses.
     */
    private static final ZonedDateTime DAY = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault());

    @BeforeAll
    static void start() throws Exception {
        cfsServer.start();
        // The settings are stored under the default product before any analysis reads them.
        MetricServerConfig.setString(ProductType.DEFAULT, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG", CONFIG);
    }

    private static JSONObject hit(String user, int hour, int minute, String url) {
        // The domain is the URL up to its first slash. Every URL passed here must contain one,
        // otherwise indexOf returns -1 and substring throws.
        return doc("user", user, "appsite", APP, "url", url, "domain", url.substring(0, url.indexOf('/')), "useragent", "Chrome",
                "category", "Web Mail", "categorization", "Other", "visit", true,
                "datetime", DAY.plusHours(hour).plusMinutes(minute).toInstant().toString());
    }

    /**
     * alice: a session of 6 hits, 10:00 to 10:04, with a list hit and a media hit; bob: a session
     * of 8 hits, 11:00 to 11:07, whose repeated poll URL becomes a poll, and a custom hit domain;
     * carol: one hit that still has an older session and visit cause.
     */
    private static MetricTestIndex index(String job) throws Exception {
        // Documents are numbered by position. The first user's hits are 0 to 5, the second user's
        // are 6 to 13, and the third user's single hit is 14.
        return new MetricTestIndex(job, hit("alice", 10, 0, APP + "/a"), hit("alice", 10, 1, APP + "/b"),
                hit("alice", 10, 2, "games.example.com/chess/x"), hit("alice", 10, 3, APP + "/c"), hit("alice", 10, 4, APP + "/d"),
                hit("alice", 10, 5, APP + "/e").put("supplementalcategory", "Multimedia"),
                hit("bob", 11, 0, APP + "/inbox"), hit("bob", 11, 1, APP + "/poll"), hit("bob", 11, 2, APP + "/poll"),
                hit("bob", 11, 3, APP + "/poll"), hit("bob", 11, 4, APP + "/poll"), hit("bob", 11, 5, APP + "/poll"),
                hit("bob", 11, 6, "tracker.example.net/pixel"), hit("bob", 11, 7, APP + "/sent"),
                hit("carol", 12, 0, APP + "/x").put("visit", false).put("vcause", "POLL")
                        .put("session", new JSONObject().put("start", DAY.toInstant().toString()).put("hits", 30)));
    }

    private static void assertSessions(Map<String, JSONObject> docs) {
        // Only the first hit of a session carries the session record: doc 0 for the first user and
        // doc 6 for the second.
        JSONObject alice = docs.get("0").getJSONObject("session");
        assertEquals(6, alice.getInt("hits"));
        assertEquals(DAY.plusHours(10).toInstant(), ZonedDateTime.parse(alice.getString("start")).toInstant());
        assertEquals(DAY.plusHours(10).plusMinutes(4).toInstant(), ZonedDateTime.parse(alice.getString("stop")).toInstant());
        // Duration is in seconds: 10:00 to 10:04 is 240. The 10:05 media hit still counts among
        // the 6 hits but does not move the stop.
        assertEquals(240, alice.getInt("duration"));
        assertEquals(8, docs.get("6").getJSONObject("session").getInt("hits"));
        assertTrue(docs.get("0").getBoolean("visit"));
        // Only four docs get a cause: the games URL, the hit tagged as media, the last of the five
        // polls and the tracker hit. Each of these is not a visit, and every other doc is.
        Map<String, String> causes = Map.of("2", "URL", "5", "MEDIA", "11", "POLL", "12", "CUSTOM_URL");
        for (int i = 0; i < 15; i++) {
            String id = Integer.toString(i);
            // Doc 14 starts with visit false, a POLL cause and an old session. The loop therefore
            // proves that the analysis clears all three on a lone hit that forms no session.
            assertEquals(causes.get(id), docs.get(id).isNull("vcause") ? null : docs.get(id).getString("vcause"), id);
            assertEquals(!causes.containsKey(id), docs.get(id).getBoolean("visit"), id);
            assertEquals(id.equals("0") || id.equals("6"), !docs.get(id).isNull("session"), id);
        }
    }

    private static String healthLog() throws Exception {
        Path log = Paths.get(utilProductPaths.createLogsPath("health.log"));
        // A missing log reads as empty text, so the contains checks fail instead of throwing.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /**
     * Runs the session analysis over the index's day before today.
     */
    private static void analyze(MetricTestIndex index, SessionTrackerConfiguration configuration, Path sessions) throws Exception {
        // The window spans exactly DAY. Repeated URLs go under the sessions directory, in a file
        // named after the application, as c1 reads back.
        new WebSessionMetricIndexPopulator(SessionTrackerState.builder()
                .setConfiguration(configuration)
                .setConnectionSettings(index.config(index.name))
                .setPolicyStore(MetricServerConfig.getPolicyStore(ProductType.DEFAULT))
                .setDomainCounter(MetricServerConfig.forProduct(ProductType.DEFAULT))
                .setStartTime(DAY).setEndTime(DAY.plusDays(1))
                .setSessionsPath(sessions.toString())
                .build()).run();
    }

    @Test
    void c1MarksVisitsSessionsAndCausesAndWritesTheRepeatUrlsAndAHealthRecord() throws Exception {
        Path sessions = Files.createTempDirectory("wc-sessions");
        // The health log is deleted first, so the checks see only the records of this run.
        Files.deleteIfExists(Paths.get(utilProductPaths.createLogsPath("health.log")));
        try (MetricTestIndex index = index("c1")) {
            analyze(index, MapperFactory.createMapper(DAY.getZone()).readValue(CONFIG, SessionTrackerConfiguration.class), sessions);

            assertSessions(index.documents());
            // Only the poll URL is written, once, and followed by a newline.
            assertEquals(APP + "/poll\n", Files.readString(sessions.resolve(APP)));
            assertTrue(healthLog().contains("name=Session Analyzer, type=session analyzer, status=OK, message=Session analysis [] completed in"));
            // Two sessions come from the two users with at least three hits. The third user's
            // single hit makes none.
            assertTrue(healthLog().contains("2 sessions created"));
        }
    }

    @Test
    void c1ReportsAnApplicationWhoseAnalysisFailedOnAHitWithoutUser() throws Exception {
        Files.deleteIfExists(Paths.get(utilProductPaths.createLogsPath("health.log")));
        // A hit without a user makes the analysis of its application fail. The run still completes
        // and logs one error as a warning instead of throwing.
        try (MetricTestIndex index = new MetricTestIndex("c1u", hit(null, 10, 0, APP + "/a"))) {
            analyze(index, new SessionTrackerConfiguration(), Files.createTempDirectory("wc-sessions"));

            assertTrue(healthLog().contains("status=WARNING, message=There were 1 errors during session analysis"), healthLog());
        }
    }

    /**
     * C1, F1: a FortiGate log imported through the upload call, whose URLs the list tags with an
     * application, with browser agents and partly without a user, gives each user, or IP, their
     * session of 6 hits with the settings saved in the web UI.
     */
    @Test
    void c1BuildsTheSessionsOfAnImportedLogWithTheSettingsSavedInTheWebUi() throws Exception {
        // Saving through the web UI replaces the stored settings with only the minimum hit count.
        // The finally block stores CONFIG again so that later tests keep the tracker domain.
        assertTrue(new JSONObject(new WebSessions("", "admin").setSessionConfigs("{\"minimumNumberOfHitsInSession\":3}")).getBoolean("success"));
        try (MetricTestIndex index = new MetricTestIndex("c1i")) {
            // The index name without its first three characters is the uid that ties a log source
            // to this index, as in the other tests.
            String uid = index.name.substring(3);
            Path sources = Paths.get(utilProductPaths.createDbPath("logfiles.json"));
            Files.writeString(sources, "[{\"uid\":\"" + uid + "\",\"alias\":\"" + uid + "\",\"typeOfProxy\":\"fortigate\",\"timezone\":\"UTC\"}]");
            DateTimeFormatter at = DateTimeFormatter.ofPattern("'date='yyyy-MM-dd 'time='HH:mm:ss").withZone(ZoneOffset.UTC);
            Files.write(Files.createDirectories(Paths.get(FileUpload.getUploadDir(ProductType.getDefault()))).resolve("c1.log"), IntStream.range(0, 12).mapToObj(i ->
                    at.format(DAY.plusHours(10).plusSeconds(30 * i)) + " type=\"utm\" subtype=\"webfilter\" sessionid=" + i + " srcip=10.0.5." + i % 2
                            + (i % 2 == 0 ? " user=\"alice\"" : "") + " hostname=\"social.example.com\" url=\"https://social.example.com/p" + i
                            + "\" action=\"passthrough\" agent=\"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                            + "Chrome/120.0.0.0 Safari/537.36\"").toList());
            try {
                assertTrue(new JSONObject(new FileUpload("").importLogfile(new JSONObject().put("alias", uid).put("file", "c1.log")
                        .put("start", DAY.toInstant().toEpochMilli()).put("stop", DAY.plusDays(1).toInstant().toEpochMilli()).toString()))
                        .getBoolean("success"));
                // The import runs in the background. The loop polls every 200 ms for up to 150
                // rounds, about 30 seconds, until the index exists and two hits carry a session.
                List<String> users = List.of();
                for (int i = 0; i < 150 && users.size() < 2; i++) {
                    Thread.sleep(200);
                    if (index.exists(index.name))
                        users = index.documents().values().stream().filter(d -> d.has("session")).map(d -> d.getString("user")).sorted().toList();
                }
                // The user-less hits are grouped under their source IP, which sorts before the
                // user name.
                assertEquals(List.of("10.0.5.1", "alice"), users);
            } finally {
                Files.delete(sources);
                MetricServerConfig.setString(ProductType.DEFAULT, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG", CONFIG);
            }
        }
    }

    @Test
    void c2AnalysesTheSessionsOfTheApplicationWhoseUrlsChanged() throws Exception {
        try (MetricTestIndex index = index("c2")) {
            // Removing appsite from every hit means the sessions checked below can only come from
            // the analysis. That analysis is triggered by the result consumer after the update
            // sets appsite again.
            index.send("POST", "/" + index.name + "/_update_by_query?refresh=true", "{\"script\":\"ctx._source.remove('appsite')\"}");
            MetricCategorizationUpdater.builder().setIndex(index.name + "/").setZone(DAY.getZone())
                    .addDomains(List.of(APP, "games.example.com", "tracker.example.net")).putField("appsite", APP)
                    .setResultConsumer(new PostMetricUpdateSessionAnalyzeTask(ProductType.DEFAULT, "wc-test-c2", APP)).build().run();

            assertSessions(index.documents());
        }
    }

    @Test
    void c3RunsNightlyOverYesterdayForEachLogSource() throws Exception {
        // The server start done in start() must already have scheduled the nightly task.
        assertTrue(Files.readString(Paths.get(utilProductPaths.createLogsPath("server.log")))
                .contains("Scheduled Web Session Populator Post Processing Timer Task first at"));
        try (MetricTestIndex index = index("c3")) {
            Path sources = Paths.get(utilProductPaths.createDbPath("logfiles.json"));
            // Two log sources are written, and the second is flagged differently. The run must
            // still complete over both and analyse the test index.
            Files.writeString(sources, "[{\"uid\":\"" + index.name.substring(3) + "\",\"alias\":\"proxy\"},"
                    + "{\"uid\":\"o365\",\"alias\":\"mail\",\"o365\":true}]");
            // Guards that this test takes the non-cloud branch of the task.
            assertFalse(cfsCfgMaster.instance.isCloud());
            try {
                new SessionPopulatorPostProcessingTask().doTask();
            } finally {
                Files.delete(sources);
            }
            assertSessions(index.documents());
        }
    }

    @Test
    void c3InTheCloudSkipsRemovedDisabledAndNonReportingCompaniesAndKeepsHitInstantsInTheCompanyZone() throws Exception {
        try (MetricTestIndex analysed = index("c3a"); MetricTestIndex skipped = index("c3b")) {
            Path companies = Paths.get(utilProductPaths.createDbPath("companies.json"));
            String other = skipped.name.substring(3);
            new WebSessions(analysed.name.substring(3), "admin").setSessionConfigs(CONFIG);
            // Only the first company is analysed. The other id appears three times, matching the
            // removed, disabled and non-reporting cases in the test name, and none of these
            // entries may lead to an analysis.
            Files.writeString(companies, "[{\"id\":\"" + analysed.name.substring(3) + "\",\"reportingEnabled\":true,\"timeZoneId\":\"America/New_York\"},"
                    + "{\"id\":\"" + other + "\",\"status\":-1,\"reportingEnabled\":true,\"timeZoneId\":\"UTC\"},"
                    + "{\"id\":\"" + other + "\",\"cloudState\":1,\"reportingEnabled\":true,\"timeZoneId\":\"UTC\"},"
                    + "{\"id\":\"" + other + "\",\"timeZoneId\":\"UTC\"}]");
            // Switches the task to its cloud branch. The finally block clears the property so that
            // later tests stay on premises.
            System.setProperty("wc.server.cloud", "true");
            try {
                new SessionPopulatorPostProcessingTask().doTask();
            } finally {
                System.clearProperty("wc.server.cloud");
                Files.delete(companies);
            }
            // The company zone differs from the system zone, yet the hit instants still match,
            // because assertSessions compares instants.
            assertSessions(analysed.documents());
            // The skipped index is untouched: doc 0 gets no session and doc 14 keeps its old
            // 30-hit session.
            assertTrue(skipped.documents().get("0").isNull("session"));
            assertEquals(30, skipped.documents().get("14").getJSONObject("session").getInt("hits"));
        }
    }

    @Test
    void c4StoresTheConfigurationAndQueuesAnAnalysisOfTheDays() throws Exception {
        WebSessions web = new WebSessions("", "admin");
        // Truncated JSON is refused with an error and nothing is stored.
        assertTrue(new JSONObject(web.setSessionConfigs("{\"numberOfThreads\":")).getString("error").startsWith("ERROR: Unable to store"));
        assertTrue(new JSONObject(web.setSessionConfigs(CONFIG)).getBoolean("success"));
        JSONObject stored = new JSONObject(new JSONObject(web.getSessionConfigs()).getString("config"));
        assertEquals(3, stored.getInt("minimumNumberOfHitsInSession"));
        // CONFIG has no inactivity setting, so 10 is a default filled in when the settings are
        // stored or read.
        assertEquals(10, stored.getInt("sessionInactivityInMinutes"));
        // A request with only a start and no log source is refused.
        assertTrue(new JSONObject(web.runSessionTracker("{\"start\":\"2026-1-1\"}")).getString("error").startsWith("ERROR"));

        try (MetricTestIndex index = index("c4")) {
            String day = DAY.toLocalDate().toString();
            // The one-day run for this index's log source is only queued. The loop waits up to 100
            // rounds of 200 ms for doc 0 to get its session.
            JSONObject queued = new JSONObject(web.runSessionTracker(
                    "{\"start\":\"" + day + "\",\"stop\":\"" + day + "\",\"logconfig\":\"" + index.name.substring(3) + "\"}"));
            assertTrue(queued.getBoolean("success"), queued.toString());
            for (int i = 0; i < 100 && index.documents().get("0").isNull("session"); i++) {
                Thread.sleep(200);
            }
            assertSessions(index.documents());
        }
    }
}
