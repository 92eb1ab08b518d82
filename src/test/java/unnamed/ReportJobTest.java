/*
 * Runs reports end to end against a MetricTestIndex: one test queues report jobs directly, the
 * other writes a schedules file and lets ScheduleReportsTimerTask queue due entries. The output
 * format follows the file extension: HTML is written as is, a zip holds the HTML, and a PDF is
 * converted from an intermediate HTML file that is then deleted. Both tests start the server with
 * session reporting first, because the report repository reads that setting only once.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.MetricTestIndex.doc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfsJobRequestData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

class ReportJobTest {

    private static final String SERIAL = "test-i11report";

    /**
     * news.test has two hits totalling 1048576 + 524288 = 1572864 bytes, shown as 1.5 MB;
     * shop.test has one hit of 2048 bytes, shown as 2 KB.
     */
    private static MetricTestIndex index() throws Exception {
        return new MetricTestIndex("i11report",
                doc("datetime", "2026-12-01T10:00:00Z", "domain", "news.test", "user", "alice", "bytes", 1048576),
                doc("datetime", "2026-12-01T11:00:00Z", "domain", "news.test", "user", "alice", "bytes", 524288),
                doc("datetime", "2026-12-01T12:00:00Z", "domain", "shop.test", "user", "bob", "bytes", 2048));
    }

    /**
     * Polls up to 300 times 100 ms, about 30 seconds, until the job sets a message, then requires
     * success and the output file; the job's message is used as the failure text.
     */
    private static Path run(cfsJobRequestData job, Path result) throws Exception {
        assertTrue(jobQueue.getInstance().enqueue(job, false) > 0);
        for (int i = 0; i < 300 && job.getMessage().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(job.isSuccessful() && Files.exists(result), job.getMessage());
        return result;
    }

    @Test
    void aQueuedReportIsWrittenAsHtmlZipAndPdf() throws Exception {
        ReportRepositoryTest.startWithSessionReporting();
        ProductType product = ProductType.fromSerialNumber(SERIAL);
        // nanoTime keeps each run's output directory unique, so files left by earlier runs cannot
        // satisfy the checks.
        Path dir = Paths.get(utilProductPaths.getMyFilesDirectory(), "reports", "direct-" + System.nanoTime());
        try (MetricTestIndex index = index()) {
            // The lowercase report name still finds "Top Domains by Hits", so names match ignoring
            // case.
            String html = Files.readString(run(new cfsJobRequestData(product, "top domains by hits", dir.resolve("d.html").toString()),
                    dir.resolve("d.html")), StandardCharsets.UTF_8);
            assertTrue(html.contains("<h1>Top Domains by Hits</h1>"), html);
            assertTrue(html.contains("<tr><td><a href=\"http://news.test\">news.test</a></td><td>2</td><td>1.5 MB</td></tr>"
                    + "<tr><td><a href=\"http://shop.test\">shop.test</a></td><td>1</td><td>2 KB</td></tr>"), html);

            // The zip entry is named after the output file with an .html extension.
            Path zip = run(new cfsJobRequestData(product, "Top Users by Bytes", dir.resolve("u.zip").toString()), dir.resolve("u.zip"));
            try (ZipFile file = new ZipFile(zip.toFile())) {
                String users = new String(file.getInputStream(file.getEntry("u.html")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(users.contains("<tr><td>alice</td><td>1.5 MB</td><td>2</td></tr><tr><td>bob</td><td>2 KB</td><td>1</td></tr>"), users);
            }

            Path pdf = run(new cfsJobRequestData(product, "Top Users by Bytes", dir.resolve("u.pdf").toString()), dir.resolve("u.pdf"));
            // The same base name as the PDF, so the intermediate HTML is gone after conversion.
            assertFalse(Files.exists(dir.resolve("u.html")), "the HTML is deleted after the conversion");
            try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
                String text = new PDFTextStripper().getText(document);
                assertTrue(text.contains("Top Users by Bytes") && text.contains("alice 1.5 MB 2") && text.contains("bob 2 KB 1"), text);
            }
        }

        cfsJobRequestData missing = new cfsJobRequestData(product, "No Such Report", dir.resolve("x.html").toString());
        // performJob runs the job directly, without the queue, and fails before any file is
        // written.
        assertFalse(missing.performJob());
        assertEquals("Report not found: No Such Report", missing.getMessage());
        assertFalse(new File(dir.resolve("x.html").toString()).exists());
    }

    @Test
    void aDueScheduleIsQueuedByTheSchedulerAndEndsInAReportFile() throws Exception {
        ReportRepositoryTest.startWithSessionReporting();
        // A unique serial gives this test its own schedules file, reports directory and index.
        String serial = "test-i11schedule-" + System.nanoTime();
        ProductType product = ProductType.fromSerialNumber(serial);
        Path reports = Paths.get(utilProductPaths.getMyFilesDirectory(), "reports", serial);
        // substring(5) drops the five characters "test-", so the index name is the rest of the
        // serial.
        try (MetricTestIndex index = new MetricTestIndex(serial.substring(5),
                doc("datetime", "2026-12-01T10:00:00Z", "domain", "news.test", "user", "alice", "bytes", 4096))) {
            // Waits for yellow health so that the document can be searched before the scheduler
            // runs the report.
            index.send("GET", "/_cluster/health/" + index.name + "?wait_for_status=yellow&timeout=20s", null);
            Path schedules = Paths.get(utilProductPaths.createDbPath("schedules"), serial + ".json");
            Files.createDirectories(schedules.getParent());
            // Entry 1 is due daily at 00:00, entry 3 has no report or time, and entry 2 is
            // disabled; only entry 1 should produce output.
            Files.writeString(schedules, "[{\"id\":1,\"name\":\"Daily\",\"report\":\"Top Domains by Hits\",\"output\":\"" + serial + "/d.pdf\","
                    + "\"time\":\"00:00\"},{\"id\":3,\"name\":\"No time\"},{\"id\":2,\"name\":\"Off\",\"enabled\":false,\"report\":\"Top Domains by Hits\","
                    + "\"output\":\"" + serial + "/off.html\",\"time\":\"00:00\"}]");
            MetricServerConfig.setString(product, MetricServerConfig.ConfigScope.CUSTOMER_DATA, "timeZone", "UTC");  // now a customer
            // The task is run once by hand instead of waiting for a timer; it only queues jobs,
            // hence the polling below.
            new ScheduleReportsTimerTask().run();
            // Waits for the PDF to exist and its intermediate HTML to be removed, so the
            // conversion has finished before the PDF is read.
            for (int i = 0; i < 300 && !(Files.exists(reports.resolve("d.pdf")) && Files.notExists(reports.resolve("d.html"))); i++) {
                Thread.sleep(100);
            }
            try (PDDocument document = Loader.loadPDF(reports.resolve("d.pdf").toFile())) {
                String text = new PDFTextStripper().getText(document);
                assertTrue(text.contains("news.test 1 4 KB"), text);
            }
            assertFalse(Files.exists(reports.resolve("off.html")), "a disabled schedule is not run");
            // lastRun is written back to the file with a year-prefixed value once the entry has
            // run.
            assertTrue(Files.readString(schedules).contains("\"lastRun\": \"20"), "the run is saved");
            ScheduleEntry daily = MetricServerConfig.getScheduleManager(product).getSchedules().get(0);
            // The time of the saved lastRun makes the daily entry not due again today.
            assertFalse(daily.getSchedule().isDue(MetricServerConfig.getScheduleSettings(product).getCurrentTime()), "not due again today");

            // An entry added while the server runs is run when due and kept, with the bad one.
            Files.writeString(schedules, Files.readString(schedules).replaceFirst("]\\s*$", ",{\"id\":4,\"name\":\"Added\","
                    + "\"report\":\"Top Users by Bytes\",\"output\":\"" + serial + "/u.html\",\"time\":\"00:00\"}]"));
            // Rereading the file at each run picks up entry 4 without a restart.
            new ScheduleReportsTimerTask().run();
            Path users = reports.resolve("u.html");
            for (int i = 0; i < 300 && !(Files.exists(users) && Files.readString(users).contains("<td>alice</td>")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(users).contains("<td>alice</td>"));
            JSONArray saved = new JSONArray(Files.readString(schedules));
            // The saved order matches the file, and the bad entry 3 is kept.
            assertEquals(List.of(1, 3, 2, 4), IntStream.range(0, saved.length()).mapToObj(i -> saved.getJSONObject(i).getInt("id")).toList());
            // Only entries that ran gain lastRun.
            assertTrue(saved.getJSONObject(3).has("lastRun") && !saved.getJSONObject(1).has("lastRun"));
        }
    }
}
