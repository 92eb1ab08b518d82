/*
 * Runs a started server in a temporary product directory against a search node on localhost:9200,
 * and imports logs through FileUpload.importLogfile as the web UI would. Setup saves every system
 * property the tests touch, points the product root and metric index at the test's own names, and
 * writes logfiles.json with one log source per test plus an excludes list. It also reserves a free
 * UDP port for the syslog source and then starts the server; teardown stops the server, restores
 * the properties and deletes this run's indices. Jobs are observed through the job queue, and a
 * hold job keeps the queue blocked so a just-queued import can be found before it runs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import wc.cf.server.cfsCfgMaster;
import wc.cf.server.cfsJobRequestData;
import wc.cf.server.cfsServer;
import wc.jetty.jal.cloud.FileUpload;
import wc.jetty.jal.cloud.ListModifications;
import wc.jetty.jal.cloud.WebRealTimeMonitor;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

/**
 * F1, F2: imports queued through the upload back end (FileUpload) of a started server, each log
 * source in its own index wc-i13-&lt;uid&gt;, in a product directory of the test's own; H12, F5,
 * F6: a syslog log source's live records.
 */
class LogfileImportTest {

    /**
     * START is midnight UTC of the day the log lines use, and STOP is 86,400,000 ms (one day)
     * later, so lines dated on other days fall outside the window.
     */
    private static final long START = ZonedDateTime.of(2026, 12, 15, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
    private static final long STOP = START + 86_400_000L;
    /**
     * The nanoTime suffix on every uid keeps this run's sources and indices apart from other runs.
     * The teardown deletes only indices whose names end with it.
     */
    private static final String RUN = String.valueOf(System.nanoTime());
    /**
     * Every property the tests set is listed here, so it is saved before the run and restored
     * after it.
     */
    private static final String[] PROPERTIES = {utilProductPaths.ROOT_PROPERTY, "wc.reporter.metric.index", "wc.mail.importfailure",
        "wc.mail.admin", "wc.mail.smtp.port", "wc.server.hosted", "wc.import.limit.upper"};
    private static final List<String> SAVED = new ArrayList<>();
    private static final RestClient ES = RestClient.builder(new HttpHost("127.0.0.1", 9200, "http")).build();
    private static Path root;
    private static Path uploads;
    private static int syslogPort;

    @BeforeAll
    static void product() throws Exception {
        // A null entry records a property that was unset, and the teardown clears it rather than
        // setting it.
        for (String key : PROPERTIES) SAVED.add(System.getProperty(key));
        root = Files.createTempDirectory("i13");
        System.setProperty(utilProductPaths.ROOT_PROPERTY, root.toString());
        // documents() and assertWrittenFields rely on each source writing to indices named wc-i13-
        // followed by its uid.
        System.setProperty("wc.reporter.metric.index", "wc-i13-%s*/");
        Path db = Files.createDirectories(root.resolve("myfiles/db"));
        // Binding port 0 lets the system pick a free UDP port. The socket closes before the server
        // binds that port for the syslog source.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            syslogPort = free.getLocalPort();
        }
        // The database sources point dbEngine at H2 files under the root. The weblog table is
        // created by its own test, while the mail source's database is never filled. The syslog
        // source listens on the reserved port, and all other sources take uploaded files.
        Files.writeString(db.resolve("logfiles.json"), new JSONArray(List.of(source("fg", "fortigate"), source("txt", "text"),
                source("db", "database").put("dbEngine", new JSONObject().put("database", root.resolve("weblog").toString())),
                source("cancel", "text"), source("mail", "database").put("dbEngine", new JSONObject().put("database", root.resolve("empty-db").toString())),
                source("bad", "text"), source("limit", "text"), source("live", "text"),
                source("syslog", "text").put("syslog", "udp:" + syslogPort))).toString());
        // Lines with these domains, the client address or the user agent are expected to be left
        // out of the indices.
        Files.writeString(db.resolve("excludes.txt"), "DOMAIN=excluded.example.org\nDOMAIN=ads.example.net\nIP=10.9.9.9\nAGENT=crawler/1.0\n");
        cfsServer.start();
        // Uploaded files go in the default product's upload directory, created if needed, and
        // file() writes there.
        uploads = Files.createDirectories(Paths.get(FileUpload.getUploadDir(ProductType.getDefault())));
    }

    @AfterAll
    static void restore() throws IOException {
        cfsServer.stop();
        for (int i = 0; i < PROPERTIES.length; i++)
            if (null == SAVED.get(i)) System.clearProperty(PROPERTIES[i]); else System.setProperty(PROPERTIES[i], SAVED.get(i));
        // The wildcard removes every index of this run, whatever source name it carries.
        ES.performRequest(new Request("DELETE", "/wc-i13-*-" + RUN));
        ES.close();
    }

    private static JSONObject source(String name, String type) {
        // The alias equals the uid, and importLogfile finds the source by its alias. All sources
        // read times as UTC.
        return new JSONObject().put("uid", uid(name)).put("alias", uid(name)).put("typeOfProxy", type).put("timezone", "UTC");
    }

    private static String uid(String name) {
        return name + "-" + RUN;
    }

    /** Queues a job that holds the queue's later jobs until the latch is counted down. */
    private static CountDownLatch hold() {
        CountDownLatch release = new CountDownLatch(1);
        // The hold job waits up to two minutes on the latch. It returns false on timeout or
        // interruption, so a release that never comes cannot block the queue indefinitely.
        jobQueue.getInstance().enqueue(new CancellationToken("Hold", 0) {
            @Override
            public boolean performJob() {
                try {
                    return release.await(2, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }, false);
        return release;
    }

    /** The import of an uploaded file (none for a database source) as the web UI asks for it, queued. */
    private static ImportJob queued(String name, String file, long start, long stop) {
        // The queue is held before asking for the import, so the job is still queued when it is
        // looked up by the queueStatus id in the reply.
        CountDownLatch release = hold();
        JSONObject answer = new JSONObject(new FileUpload("").importLogfile(new JSONObject().put("alias", uid(name)).put("file", file)
                .put("start", start).put("stop", stop).put("current_username", "admin").toString()));
        assertTrue(answer.getBoolean("success"), answer::toString);
        CancellationToken job = jobQueue.getInstance().searchQueue(j -> j.getId() == answer.getInt("queueStatus"), true).getMatches().get(0);
        // The queue is released only after the job has been found, and the caller gets the job to
        // check its outcome.
        release.countDown();
        return (ImportJob) job;
    }

    /**
     * Waits with no time limit until the job no longer matches in the queue, that is, until it has
     * run.
     */
    private static ImportJob imported(String name, String file, long start, long stop) throws InterruptedException {
        ImportJob job = queued(name, file, start, stop);
        while (jobQueue.getInstance().searchQueue(j -> j == job, false).hasMatches()) Thread.sleep(100);
        return job;
    }

    private static List<JSONObject> documents(String name) throws IOException {
        // The trailing wildcard also matches indices whose names continue after the uid. The
        // cluster-health wait comes before the refresh so that the refresh and search find a
        // usable shard.
        String index = "/wc-i13-" + uid(name) + "*";
        // an index that a write has just created may not have its shard yet
        ES.performRequest(new Request("GET", "/_cluster/health" + index + "?wait_for_status=yellow&timeout=30s"));
        // The refresh makes just-written documents searchable. At most 100 hits come back, which
        // every test stays under.
        ES.performRequest(new Request("POST", index + "/_refresh"));
        JSONArray hits = new JSONObject(EntityUtils.toString(ES.performRequest(new Request("GET", index + "/_search?size=100"))
                .getEntity())).getJSONObject("hits").getJSONArray("hits");
        return IntStream.range(0, hits.length()).mapToObj(i -> hits.getJSONObject(i).getJSONObject("_source")).collect(Collectors.toList());
    }

    private static List<String> field(List<JSONObject> docs, String name) {
        // optString gives "" for a missing field, and sorting removes any dependence on hit order.
        // That is why each expected list is sorted, with "" first.
        return docs.stream().map(d -> d.optString(name)).sorted().collect(Collectors.toList());
    }

    /** The documents' fields as the program writes them: no null field, bytes a number in the index. */
    private static void assertWrittenFields(String name, List<JSONObject> docs) throws IOException {
        // Every document must have visit set to true and no JSON null value. The bytes field must
        // be mapped as long in the source's index.
        assertTrue(docs.stream().allMatch(d -> d.keySet().stream().noneMatch(d::isNull) && d.getBoolean("visit")), docs::toString);
        String index = "wc-i13-" + uid(name);
        assertEquals("long", new JSONObject(EntityUtils.toString(ES.performRequest(new Request("GET", "/" + index + "/_mapping/field/bytes"))
                .getEntity())).getJSONObject(index).getJSONObject("mappings").getJSONObject("bytes").getJSONObject("mapping")
                .getJSONObject("bytes").getString("type"));
    }

    private static String file(String name, String... lines) throws IOException {
        // Lines are written with the platform's line separator. Only the name is returned, because
        // importLogfile takes it within the upload directory, as the expected source paths show.
        Files.write(uploads.resolve(name), List.of(lines));
        return name;
    }

    @Test
    void importsAFortiGateLogAndAPlainLogThroughTheUploadCallWithTheirFollowUps() throws Exception {
        // The format slots are: day digit, minute, session id, last octet of the source address,
        // last digit of the source port, host name and URL host. The traffic format takes minute,
        // session id, octet, port digit and received bytes.
        String web = "date=2026-12-1%d time=10:0%d:00 type=\"utm\" subtype=\"webfilter\" sessionid=%d srcip=10.0.0.%d srcport=5100%d dstport=443 "
                + "service=\"HTTPS\" hostname=\"%s\" url=\"https://%s/\" action=\"passthrough\"";
        String traffic = "date=2026-12-15 time=10:0%d:30 type=\"traffic\" subtype=\"forward\" sessionid=%d srcip=10.0.0.%d srcport=5100%d "
                + "action=\"close\" rcvdbyte=%d";
        // Session 11 pairs a web line with a traffic line of 4100 bytes. Session 12 is excluded by
        // domain. Session 13 has no traffic line and is expected with 0 bytes. The fourth web line
        // is dated the day after the window, and the fifth has the excluded crawler agent. Two
        // documents remain.
        String fortigate = file("fortigate.log",
                String.format(web, 5, 1, 11, 5, 1, "social.example.com", "social.example.com") + " catdesc=\"News\" agent=\"Mozilla/5.0 (X11; Linux "
                        + "x86_64; rv:128.0) Gecko/20100101 Firefox/128.0\"",
                String.format(traffic, 1, 11, 5, 1, 4100),
                String.format(web, 5, 2, 12, 6, 2, "excluded.example.org", "excluded.example.org"),
                String.format(traffic, 2, 12, 6, 2, 900),
                String.format(web, 5, 3, 13, 7, 3, "search.example.com", "search.example.com"),
                String.format(web, 6, 4, 14, 8, 4, "www.example.net", "www.example.net"),
                String.format(web, 5, 4, 15, 9, 5, "www.example.com", "www.example.com") + " agent=\"crawler/1.0\"");
        assertTrue(imported("fg", fortigate, START, STOP).isSuccessful());
        List<JSONObject> docs = documents("fg");
        assertEquals(List.of("https://search.example.com/", "https://social.example.com/"), field(docs, "url"));
        assertEquals(List.of("0", "4100"), field(docs, "bytes"));
        assertEquals(List.of("News", "Search Engines"), field(docs, "category"));
        assertEquals(List.of("Other", "Wavecrest"), field(docs, "categorization"));
        assertEquals(List.of("", "Firefox"), field(docs, "useragent"));
        assertEquals(List.of("", "Web Mail"), field(docs, "appsite"));
        // These lines carry no user name, so the user is expected to be the source address.
        assertEquals(List.of("10.0.0.5", "10.0.0.7"), field(docs, "user"));
        assertEquals(List.of(uid("fg"), uid("fg")), field(docs, "identity"));
        assertEquals(List.of(uploads.resolve(fortigate).toString(), uploads.resolve(fortigate).toString()), field(docs, "source"));
        assertWrittenFields("fg", docs);

        // Disables categories 2 and 5 for the txt source only, before its import runs.
        MetricServerConfig.setString(ProductType.fromSerialNumber(uid("txt")), MetricServerConfig.ConfigScope.CUSTOMER_DATA, "DISABLED_CATEGORIES", "[2,5]");
        // bob's line, carol's address and alice's CONNECT to ads.example.net match the excludes,
        // and the last line lies past STOP. erin's line is also expected to be left out, which
        // leaves only alice and dave.
        String text = file("plain.log", "2026-12-15 10:00:00 10.0.0.7 alice GET http://news.example.com/today 200 5120",
                "2026-12-15 10:02:00 10.0.0.8 bob GET http://excluded.example.org/x 200 100",
                "2026-12-15 10:03:00 10.9.9.9 carol GET http://www.example.com/ 200 10",
                "2026-12-15 10:04:00 10.0.0.7 alice CONNECT ads.example.net:443 200 0",
                "2026-12-15 10:05:00 10.0.0.9 dave GET http://search.example.com/?q=x 200 10",
                "2026-12-15 10:06:00 10.0.0.9 erin GET http://news.example.org/world 200 10",
                "2026-12-17 10:03:00 10.0.0.7 alice GET http://late.example.com/ 200 10");
        ImportJob textJob = imported("txt", text, START, STOP);
        assertTrue(textJob.isSuccessful());
        docs = documents("txt");
        assertEquals(List.of("alice", "dave"), field(docs, "user"));
        assertEquals(List.of("news.example.com", "search.example.com"), field(docs, "domain"));
        assertEquals(List.of("", "Search Engines"), field(docs, "category"));
        assertEquals(List.of("Other", "Wavecrest"), field(docs, "categorization"));
        assertEquals(List.of(uid("txt"), uid("txt")), field(docs, "identity"));
        assertWrittenFields("txt", docs);

        // The source records the range the import was asked for.
        assertEquals(START, cfsCfgMaster.xmgr.getXmlLogfiles(uid("txt")).getImportedStart());
        assertEquals(STOP, cfsCfgMaster.xmgr.getXmlLogfiles(uid("txt")).getImportedStop());
        assertEquals(uploads.resolve(text).toString(), textJob.getProperty("logfile"));
        assertEquals(TimeUtils.format(START), textJob.getProperty("importStartTime"));
        Path health = Paths.get(utilProductPaths.createLogsPath("health.log"));
        // Polls up to 20 seconds, at 200 ms a round, for the Session Analyzer follow-up in the
        // health log.
        for (int i = 0; i < 100 && !(Files.exists(health) && Files.readString(health).contains("name=Session Analyzer")); i++) Thread.sleep(200);
        assertTrue(Files.readString(health).contains("name=Session Analyzer"));

        // A range whose start equals its stop is expected to fail and add nothing, so the count
        // stays at two.
        assertFalse(imported("txt", file("empty-range.log", "2026-12-15 10:00:00 10.0.0.7 alice GET http://x.example.com/ 200 1"),
                START, START).isSuccessful());
        assertEquals(2, documents("txt").size());
        // A file missing from the upload directory and an unknown alias both answer "not found".
        assertTrue(new FileUpload("").importLogfile("{\"alias\":\"" + uid("txt") + "\",\"file\":\"none.log\"}").contains("not found"));
        assertTrue(new FileUpload("").importLogfile("{\"alias\":\"nowhere\"}").contains("not found"));
    }

    @Test
    void importsADatabaseLogSource() throws Exception {
        String database = root.resolve("weblog").toString();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + database); Statement s = c.createStatement()) {
            // One hit has result code 403 and is expected as BLOCKED. The other has an excluded
            // domain and is left out, so exactly one document is expected.
            s.execute("CREATE TABLE WEBLOG (DATETIME TIMESTAMP, IP VARCHAR, USERNAME VARCHAR, METHOD VARCHAR, URL VARCHAR, RESULTCODE VARCHAR, BYTES BIGINT)");
            s.execute("INSERT INTO WEBLOG VALUES ('2026-12-15 09:00:00', '10.0.0.9', 'dora', 'GET', 'http://shop.example.net/cart', '403', 12),"
                    + " ('2026-12-15 09:01:00', '10.0.0.9', 'dora', 'GET', 'http://excluded.example.org/', '200', 5)");
        }
        // A database source takes no file. Its documents name the database path as their source.
        assertTrue(imported("db", null, START, STOP).isSuccessful());
        List<JSONObject> docs = documents("db");
        assertEquals(List.of("shop.example.net"), field(docs, "domain"));
        assertEquals(List.of("Shopping"), field(docs, "category"));
        assertEquals(List.of("Wavecrest"), field(docs, "categorization"));
        assertEquals(List.of("BLOCKED"), field(docs, "result"));
        assertEquals(List.of("dora"), field(docs, "user"));
        assertEquals(List.of(database), field(docs, "source"));
        assertEquals(List.of(uid("db")), field(docs, "identity"));
        assertWrittenFields("db", docs);
    }

    @Test
    void aHostedServerKeepsNoMoreRecordsThanItsImportLimit() throws Exception {
        // A hosted server with an upper limit of one record keeps only the first of the two lines.
        System.setProperty("wc.server.hosted", "true");
        System.setProperty("wc.import.limit.upper", "1");
        try {
            String text = file("limited.log", "2026-12-15 10:00:00 10.0.0.7 alice GET http://a.example.com/ 200 1",
                    "2026-12-15 10:01:00 10.0.0.7 alice GET http://b.example.com/ 200 1");
            assertTrue(imported("limit", text, START, STOP).isSuccessful());
            assertEquals(List.of("a.example.com"), field(documents("limit"), "domain"));
        } finally {
            System.clearProperty("wc.server.hosted");
            System.clearProperty("wc.import.limit.upper");
        }
    }

    @Test
    void aFailedImportMailsTheAdministrator() throws Exception {
        // Port 0 lets GreenMail take a free port, which reaches the server through
        // wc.mail.smtp.port.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            System.setProperty("wc.mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            System.setProperty("wc.mail.importfailure", "true");
            System.setProperty("wc.mail.admin", "admin@example.org");
            // The first failure comes from the mail source, whose database the tests never fill.
            assertFalse(imported("mail", null, START, STOP).isSuccessful());
            // 400 valid lines, one second apart from 12:00:00. The byte three quarters of the way
            // in becomes 0xff, which is never valid in UTF-8, so reading fails partway through the
            // file.
            byte[] unreadable = String.join("\n", IntStream.range(0, 400).mapToObj(i -> String.format(
                    "2026-12-15 12:%02d:%02d 10.0.2.2 fred GET http://site%d.example.com/ 200 1", i / 60, i % 60, i)).toList()).getBytes();
            unreadable[unreadable.length * 3 / 4] = (byte) 0xff;
            Files.write(uploads.resolve("unreadable.log"), unreadable);
            assertFalse(imported("bad", "unreadable.log", START, STOP).isSuccessful());
            MimeMessage[] mails = smtp.getReceivedMessages();
            // Two failed imports give two mails, in order. The first goes to the admin address
            // with an Import Data Error subject, and the second names the unreadable file.
            assertEquals(2, mails.length);
            assertEquals("admin@example.org", mails[0].getAllRecipients()[0].toString());
            assertTrue(mails[0].getSubject().endsWith(": Import Data Error"), mails[0].getSubject());
            assertTrue(mails[1].getContent().toString().contains("unreadable.log"), mails[1].getContent()::toString);
        } finally {
            smtp.stop();
        }
    }

    @Test
    void aCancelledImportIsRemovedByTheDeleteAndVerifyJobs() throws Exception {
        // 20,000 lines, one per second with minutes wrapping every hour, large enough for the
        // import still to be running when it is cancelled.
        String big = file("big.log", IntStream.range(0, 20000).mapToObj(i -> String.format(
                "2026-12-15 11:%02d:%02d 10.0.1.1 erin GET http://site%d.example.com/ 200 1", i / 60 % 60, i % 60, i)).toArray(String[]::new));
        ImportJob cancelJob = queued("cancel", big, START, STOP);
        // The loop waits until ImportAcknowledger counts records for the file, so the cancel comes
        // mid-run and leaves records behind to be deleted.
        MetricServerConfiguration server = MetricServerConfig.getMetricServerConfig(uid("cancel")).get();
        while (ImportAcknowledger.count(server, uploads.resolve(big).toString()) == 0) ThreadUtils.sleep(200);
        cancelJob.cancelJob();
        // A new hold keeps the follow-up jobs queued, so they can be found before they run, and
        // the loop waits until the cancelled job has left the queue.
        CountDownLatch release = hold();
        while (jobQueue.getInstance().searchQueue(j -> j == cancelJob, false).hasMatches()) ThreadUtils.sleep(200);
        assertFalse(cancelJob.isSuccessful());
        assertTrue(ImportAcknowledger.count(server, uploads.resolve(big).toString()) > 0);

        List<CancellationToken> queued = jobQueue.getInstance().searchQueue(j -> j instanceof ImportDeleteJob || j instanceof DeleteVerifierJob, true)
                .getMatches();
        // Cancelling must queue exactly one delete job and one verifier, with the verifier second.
        assertEquals(2, queued.size());
        CancellationToken verifier = queued.get(1);
        release.countDown();
        // Waits up to two minutes for the verifier to leave the queue, then another 500 ms, before
        // checking its result and the emptied index.
        long deadline = System.currentTimeMillis() + 120_000;
        while (jobQueue.getInstance().searchQueue(j -> j == verifier, false).hasMatches() && System.currentTimeMillis() < deadline)
            ThreadUtils.sleep(200);
        ThreadUtils.sleep(500);
        assertTrue(verifier.isSuccessful());
        assertEquals(0, documents("cancel").size());
    }

    /**
     * What the import writes is what the list, report and session jobs read: today's hits of a text
     * log are re-tagged by a saved category (H6), get an application and its sessions (H7, C2, C1),
     * run in a report (G2), and hold no category that the third-party sync would add (H10).
     */
    @Test
    void theImportedDocumentsServeTheListReportAndSessionJobs() throws Exception {
        ProductType live = ProductType.fromSerialNumber(uid("live"));
        // Sets the session rules for the live source only, before its import.
        MetricServerConfig.setString(live, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG",
                "{\"knownBrowserRequired\":false,\"minimumNumberOfHitsInSession\":2,\"maximumRepetitiveUrl\":1}");
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Seven hits, one minute apart starting 40 minutes ago, each from address 10.0.3.i.
        // alice's five application hits include three identical /poll URLs.
        List<String> hits = List.of("alice GET http://app.i13.example/a 200 100", "alice GET http://app.i13.example/poll 200 100",
                "alice GET http://app.i13.example/poll 200 100", "alice GET http://app.i13.example/poll 200 100",
                "alice GET http://app.i13.example/b 200 100", "bob GET http://intra.i13.example/ 200 300", "carol GET http://news.example.org/ 200 1");
        String log = file("live.log", IntStream.range(0, hits.size())
                .mapToObj(i -> now.minusMinutes(40 - i).format(time) + " 10.0.3." + i + " " + hits.get(i)).toArray(String[]::new));
        // The import window is the last hour, which holds all seven hits.
        assertTrue(imported("live", log, now.minusHours(1).toInstant().toEpochMilli(), now.toInstant().toEpochMilli()).isSuccessful());

        ListModifications lists = new ListModifications(uid("live"), "admin");
        // The new category for intra.i13.example and the new application for app.i13.example are
        // saved after the import, so any change to the indexed hits comes from these saves. Their
        // ids are kept for the cleanup.
        int category = new JSONObject(lists.saveCategoryUrls("{\"category\":\"new\",\"categoryname\":\"Intranet I13\",\"urls\":[\"intra.i13.example\"]}"))
                .getJSONObject("response").getInt("id");
        int application = new JSONObject(lists.saveApplicationUrls(
                "{\"application\":\"new\",\"category\":3,\"applicationname\":\"App I13\",\"urls\":[\"app.i13.example\"]}"))
                .getJSONObject("response").getInt("id");
        try {
            List<JSONObject> docs = documents("live");
            // Polls up to 20 seconds, reading the index again each round, until the new category
            // and a session both appear.
            for (int i = 0; i < 100 && !(field(docs, "category").contains("Intranet I13") && docs.stream().anyMatch(d -> d.has("session"))); i++) {
                Thread.sleep(200);
                docs = documents("live");
            }
            // Only bob's hit takes the new category, and carol's keeps News. All five of alice's
            // hits take the application, and one session is expected.
            assertEquals(List.of("", "", "", "", "", "Intranet I13", "News"), field(docs, "category"));
            assertEquals(5, field(docs, "appsite").stream().filter("App I13"::equals).count());
            assertEquals(1, docs.stream().filter(d -> d.has("session")).count(), docs::toString);

            Path users = root.resolve("users.html");
            // The report job writes Top Users by Bytes for the live source to a file, which must
            // list alice as a row.
            assertTrue(new cfsJobRequestData(live, "Top Users by Bytes", users.toString()).performJob());
            assertTrue(Files.readString(users).contains("<tr><td>alice</td>"), () -> users.toString());
            // A third-party sync is expected to add no category.
            assertEquals(0, new JSONObject(lists.syncThirdPartyCategories()).getInt("numberofcategoriesadded"));
        } finally {
            // The saved category and application are deleted even when an assertion fails.
            lists.deleteCategory(category);
            lists.deleteApplication(application);
        }
    }

    /**
     * H12, F5, F6: the text lines that a syslog log source receives on its port pass the import's
     * filters to its own real-time monitor session, newest first, and to its index, each hit timed
     * to the next.
     */
    @Test
    void aSyslogLogSourceFeedsTheRealTimeMonitorAndItsIndex() throws Exception {
        // Three monitor sessions: one for the syslog source, one for another source, and one that
        // asks for blocked hits only, with no source.
        String session = new JSONObject(WebRealTimeMonitor.setCompleteConfiguration("", "{\"source\":\"" + uid("syslog") + "\"}")).getString("rtmsession");
        String other = new JSONObject(WebRealTimeMonitor.setCompleteConfiguration("", "{\"source\":\"" + uid("txt") + "\"}")).getString("rtmsession");
        String blocked = new JSONObject(WebRealTimeMonitor.setCompleteConfiguration("", "{\"blockedonly\":true}")).getString("rtmsession");
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Each line starts with an offset in seconds from now. The offset is replaced by the
        // formatted time, and the line is sent with the <14> priority prefix to the source's port.
        // For example, -70 becomes the time 70 seconds before now.
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String line : List.of("-70 10.0.4.1 alice GET http://news.example.com/ 200 5120", "-60 10.0.4.2 bob GET http://excluded.example.org/ 200 1",
                    "-40 10.0.4.1 alice GET http://search.example.com/?q=x 200 10", "0 10.0.4.3 carol GET http://www.example.com/ 403 10")) {
                String[] at = line.split(" ", 2);
                byte[] message = ("<14>" + now.plusSeconds(Long.parseLong(at[0])).format(time) + " " + at[1]).getBytes();
                socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), syslogPort));
            }
        }
        JSONArray records = new JSONArray();
        List<JSONObject> docs = List.of();
        // Polls up to 20 seconds until the monitor shows three records and the index two
        // documents.
        for (int i = 0; i < 100 && (records.length() < 3 || docs.size() < 2); i++) {
            Thread.sleep(200);
            records = new JSONObject(new WebRealTimeMonitor("", session).retrieve()).getJSONArray("records");
            docs = documents("syslog");
        }
        // Records come newest first, and bob's excluded hit is absent.
        assertEquals(List.of("http://www.example.com/", "http://search.example.com/?q=x", "http://news.example.com/"),
                records.toList().stream().map(r -> ((Map<?, ?>) r).get("url")).toList());
        assertEquals("Search Engines", records.getJSONObject(1).getString("categoryname"));
        assertEquals(List.of("blocked", "allowed", "allowed"), records.toList().stream().map(r -> ((Map<?, ?>) r).get("status")).toList());
        assertEquals(List.of("http://www.example.com/"), new JSONObject(new WebRealTimeMonitor("", blocked).retrieve()).getJSONArray("records")
                .toList().stream().map(r -> ((Map<?, ?>) r).get("url")).toList());
        // The session for another source sees none of these lines.
        assertEquals(0, new JSONObject(new WebRealTimeMonitor("", other).retrieve()).getJSONArray("records").length());
        docs.sort((a, b) -> a.getString("datetime").compareTo(b.getString("datetime")));
        // Durations are the gaps to the next hit. From 70 to 40 seconds back gives 30, and from 40
        // seconds back to now gives 40. carol's hit, with none after it, is not among the indexed
        // documents.
        assertEquals(List.of("news.example.com", "search.example.com"), docs.stream().map(d -> d.getString("domain")).toList());
        assertEquals(List.of(30, 40), docs.stream().map(d -> d.getJSONObject("transaction").getInt("duration")).toList());
        assertEquals(List.of(uid("syslog"), uid("syslog")), field(docs, "identity"));
    }
}
