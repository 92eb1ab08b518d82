package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

/**
 * F1, F2: imports through the import job into the metric-server stand-in, each log source in its
 * own index wc-i13-&lt;uid&gt;, in a product directory of the test's own.
 */
class LogfileImportTest {

    private static final long START = ZonedDateTime.of(2026, 12, 15, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
    private static final long STOP = START + 86_400_000L;
    private static final String RUN = String.valueOf(System.nanoTime());
    private static final String[] PROPERTIES = {utilProductPaths.ROOT_PROPERTY, "wc.reporter.metric.index", "wc.mail.importfailure",
        "wc.mail.admin", "wc.mail.smtp.port", "wc.server.hosted", "wc.import.limit.upper"};
    private static final List<String> SAVED = new ArrayList<>();
    private static final RestClient ES = RestClient.builder(new HttpHost("127.0.0.1", 9200, "http")).build();
    private static Path root;

    @BeforeAll
    static void product() throws IOException {
        for (String key : PROPERTIES) SAVED.add(System.getProperty(key));
        root = Files.createTempDirectory("i13");
        System.setProperty(utilProductPaths.ROOT_PROPERTY, root.toString());
        System.setProperty("wc.reporter.metric.index", "wc-i13-%s*/");
        Path db = Files.createDirectories(root.resolve("myfiles/db"));
        Files.writeString(db.resolve("logfiles.json"), new JSONArray(List.of(source("fg", "fortigate"), source("txt", "text"),
                source("db", "database"), source("cancel", "text"), source("mail", "database"), source("limit", "text"))).toString());
        Files.writeString(db.resolve("excludes.txt"), "DOMAIN=excluded.example.org\nIP=10.9.9.9\n");
    }

    @AfterAll
    static void restore() throws IOException {
        for (int i = 0; i < PROPERTIES.length; i++)
            if (null == SAVED.get(i)) System.clearProperty(PROPERTIES[i]); else System.setProperty(PROPERTIES[i], SAVED.get(i));
        ES.performRequest(new Request("DELETE", "/wc-i13-*-" + RUN));
        ES.close();
    }

    @BeforeEach
    void queueStopped() {
        jobQueue.getInstance().stop();
    }

    private static JSONObject source(String name, String type) {
        return new JSONObject().put("uid", uid(name)).put("typeOfProxy", type);
    }

    private static String uid(String name) {
        return name + "-" + RUN;
    }

    private static ImportJob job(String name, String file, long start, long stop, DatabaseConnectionConfig db) {
        return new ImportJob(new LogfileData(file, uid(name), start, stop, db),
                new ImportSettings(new UserAccount("admin", "admin"), ProductType.fromSerialNumber(uid(name)), ZoneOffset.UTC));
    }

    private static List<JSONObject> documents(String name) throws IOException {
        String index = "/wc-i13-" + uid(name) + "*";
        ES.performRequest(new Request("POST", index + "/_refresh"));
        JSONArray hits = new JSONObject(EntityUtils.toString(ES.performRequest(new Request("GET", index + "/_search?size=100"))
                .getEntity())).getJSONObject("hits").getJSONArray("hits");
        return IntStream.range(0, hits.length()).mapToObj(i -> hits.getJSONObject(i).getJSONObject("_source")).collect(Collectors.toList());
    }

    private static List<String> field(List<JSONObject> docs, String name) {
        return docs.stream().map(d -> d.optString(name)).sorted().collect(Collectors.toList());
    }

    private static Path file(String name, String... lines) throws IOException {
        return Files.write(root.resolve(name), List.of(lines));
    }

    @Test
    void importsAFortiGateLogAndAPlainLogFromTheJobWithTheirFollowUps() throws Exception {
        String web = "date=2026-12-15 time=10:0%d:00 type=\"utm\" subtype=\"webfilter\" sessionid=%d srcip=10.0.0.%d srcport=5100%d dstport=443 "
                + "service=\"HTTPS\" hostname=\"%s\" url=\"https://%s/\" catdesc=\"News\" action=\"passthrough\"";
        String traffic = "date=2026-12-15 time=10:0%d:30 type=\"traffic\" subtype=\"forward\" sessionid=%d srcip=10.0.0.%d srcport=5100%d "
                + "action=\"close\" rcvdbyte=%d";
        Path fortigate = file("fortigate.log", String.format(web, 1, 11, 5, 1, "www.example.com", "www.example.com"),
                String.format(traffic, 1, 11, 5, 1, 4100),
                String.format(web, 2, 12, 6, 2, "excluded.example.org", "excluded.example.org"),
                String.format(traffic, 2, 12, 6, 2, 900),
                String.format(web, 3, 13, 7, 3, "www.example.net", "www.example.net"));
        ImportJob fortigateJob = job("fg", fortigate.toString(), START, STOP, null);
        assertTrue(fortigateJob.performJob());
        List<JSONObject> docs = documents("fg");
        assertEquals(List.of("https://www.example.com/", "https://www.example.net/"), field(docs, "url"));
        assertEquals(List.of("0", "4100"), field(docs, "bytes"));
        assertEquals(List.of(uid("fg"), uid("fg")), field(docs, "identity"));
        assertEquals(List.of(fortigate.toString(), fortigate.toString()), field(docs, "source"));

        Path text = file("plain.log", "2026-12-15 10:00:00 10.0.0.7 alice GET http://news.example.com/today 200 5120",
                "2026-12-15 10:02:00 10.0.0.8 bob GET http://excluded.example.org/x 200 100",
                "2026-12-15 10:03:00 10.9.9.9 carol GET http://www.example.com/ 200 10",
                "2026-12-17 10:03:00 10.0.0.7 alice GET http://late.example.com/ 200 10");
        ImportJob textJob = job("txt", text.toString(), START, STOP, null);
        assertTrue(textJob.performJob());
        docs = documents("txt");
        assertEquals(List.of("alice"), field(docs, "user"));
        assertEquals(List.of("news.example.com"), field(docs, "domain"));
        assertEquals(List.of(uid("txt")), field(docs, "identity"));
        assertEquals(List.of(text.toString()), field(docs, "source"));

        assertEquals(START, cfsCfgMaster.xmgr.getXmlLogfiles(uid("txt")).getImportedStart());
        assertEquals(STOP, cfsCfgMaster.xmgr.getXmlLogfiles(uid("txt")).getImportedStop());
        assertEquals(text.toString(), textJob.getProperty("logfile"));
        assertEquals(TimeUtils.format(START), textJob.getProperty("importStartTime"));
        List<CancellationToken> analyzers = jobQueue.getInstance().searchQueue(JobPredicates.descriptionEquals("Session Analyzer"), true).getMatches();
        assertTrue(analyzers.stream().anyMatch(j -> j.toString().contains(uid("fg")) && j.toString().contains(uid("txt"))), analyzers::toString);

        ImportJob empty = job("txt", file("empty-range.log", "2026-12-15 10:00:00 10.0.0.7 alice GET http://x.example.com/ 200 1").toString(),
                START, START, null);
        assertFalse(empty.performJob());
        assertEquals(1, documents("txt").size());
    }

    @Test
    void importsADatabaseLogSource() throws Exception {
        String database = root.resolve("weblog").toString();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + database); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE WEBLOG (DATETIME TIMESTAMP, IP VARCHAR, USERNAME VARCHAR, METHOD VARCHAR, URL VARCHAR, RESULTCODE VARCHAR, BYTES BIGINT)");
            s.execute("INSERT INTO WEBLOG VALUES ('2026-12-15 09:00:00', '10.0.0.9', 'dora', 'GET', 'http://shop.example.com/cart', '403', 12),"
                    + " ('2026-12-15 09:01:00', '10.0.0.9', 'dora', 'GET', 'http://excluded.example.org/', '200', 5)");
        }
        ImportJob dbJob = job("db", database, START, STOP, new DatabaseConnectionConfig.Builder().build());
        assertTrue(dbJob.performJob());
        List<JSONObject> docs = documents("db");
        assertEquals(List.of("shop.example.com"), field(docs, "domain"));
        assertEquals(List.of("BLOCKED"), field(docs, "result"));
        assertEquals(List.of("dora"), field(docs, "user"));
        assertEquals(List.of(database), field(docs, "source"));
        assertEquals(List.of(uid("db")), field(docs, "identity"));
    }

    @Test
    void aHostedServerKeepsNoMoreRecordsThanItsImportLimit() throws Exception {
        System.setProperty("wc.server.hosted", "true");
        System.setProperty("wc.import.limit.upper", "1");
        try {
            Path text = file("limited.log", "2026-12-15 10:00:00 10.0.0.7 alice GET http://a.example.com/ 200 1",
                    "2026-12-15 10:01:00 10.0.0.7 alice GET http://b.example.com/ 200 1");
            assertTrue(job("limit", text.toString(), START, STOP, null).performJob());
            assertEquals(List.of("a.example.com"), field(documents("limit"), "domain"));
        } finally {
            System.clearProperty("wc.server.hosted");
            System.clearProperty("wc.import.limit.upper");
        }
    }

    @Test
    void aFailedImportMailsTheAdministrator() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            System.setProperty("wc.mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            System.setProperty("wc.mail.importfailure", "true");
            System.setProperty("wc.mail.admin", "admin@example.org");
            ImportJob noTable = job("mail", root.resolve("empty-db").toString(), START, STOP, new DatabaseConnectionConfig.Builder().build());
            assertFalse(noTable.performJob());
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("admin@example.org", mails[0].getAllRecipients()[0].toString());
            assertTrue(mails[0].getSubject().endsWith(": Import Data Error"), mails[0].getSubject());
        } finally {
            smtp.stop();
        }
    }

    @Test
    void aCancelledImportIsRemovedByTheDeleteAndVerifyJobs() throws Exception {
        Path big = file("big.log", IntStream.range(0, 20000).mapToObj(i -> String.format(
                "2026-12-15 11:%02d:%02d 10.0.1.1 erin GET http://site%d.example.com/ 200 1", i / 60 % 60, i % 60, i)).toArray(String[]::new));
        ImportJob cancelJob = job("cancel", big.toString(), START, STOP, null);
        Thread importer = new Thread(() -> cancelJob.setSuccessful(cancelJob.performJob()));
        importer.start();
        MetricServerConfiguration server = MetricServerConfig.getMetricServerConfig(uid("cancel")).get();
        while (ImportAcknowledger.count(server, big.toString()) == 0) ThreadUtils.sleep(200);
        cancelJob.cancelJob();
        importer.join();
        assertFalse(cancelJob.isSuccessful());
        assertTrue(ImportAcknowledger.count(server, big.toString()) > 0);

        List<CancellationToken> queued = jobQueue.getInstance().searchQueue(j -> j instanceof ImportDeleteJob || j instanceof DeleteVerifierJob, true)
                .getMatches();
        assertEquals(2, queued.size());
        CancellationToken verifier = queued.get(1);
        jobQueue.getInstance().start();
        long deadline = System.currentTimeMillis() + 120_000;
        while (jobQueue.getInstance().searchQueue(j -> j == verifier, false).hasMatches() && System.currentTimeMillis() < deadline)
            ThreadUtils.sleep(200);
        ThreadUtils.sleep(500);
        assertTrue(verifier.isSuccessful());
        assertEquals(0, documents("cancel").size());
    }
}
