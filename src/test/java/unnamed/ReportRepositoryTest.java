/*
 * Tests ReportRepository's loading of the shipped session reports and of custom report files,
 * which replace shipped reports of the same title ignoring case. startWithSessionReporting is
 * shared with the report job tests, so that every test starting the server sees the same
 * repository setting.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import wc.cf.server.cfsServer;
import wc.reporter.reports.Report;
import wc.utils.utilProductPaths;

class ReportRepositoryTest {

    /**
     * Turns session reporting on before the start, so that the report repository, which reads it
     * once, reads sessionreports.war; the report tests all run so.
     */
    static void startWithSessionReporting() throws Exception {
        // The plugin directory may not exist yet, and writeString would fail without it.
        Files.createDirectories(Paths.get(utilProductPaths.getPluginDirectory()));
        // Replaces the whole file, so sessions=true is its only setting.
        Files.writeString(Paths.get(utilProductPaths.createPluginPath("listcfg.properties")), "sessions=true\n");
        cfsServer.start();
    }

    /**
     * A custom file with an uppercased shipped title and a malformed file sit beside each other;
     * the broken one must not stop the rest from loading.
     */
    @Test
    void findsTheShippedSessionReportsAndCustomOnesReplaceThemIgnoringCase() throws Exception {
        startWithSessionReporting();
        assertTrue(Files.exists(Paths.get(utilProductPaths.getRootDirectory(), "sessionreports.war")), "the start installs it");
        Path custom = Paths.get(utilProductPaths.getMyFilesDirectory(), "customReports", "mine.xml");
        Files.createDirectories(custom.getParent());
        Files.writeString(custom, "<reports><report title=\"TOP DOMAINS BY HITS\" group=\"domain.keyword\" rows=\"5\">"
                + "<column heading=\"Domain\" value=\"key\" formatter=\"ReportURLFormatter\"/>"
                + "<column heading=\"Hits\" value=\"count\" formatter=\"ReportDecimalNumberFormatter\"/></report></reports>");
        Files.writeString(custom.resolveSibling("broken.xml"), "<report");
        try {
            ReportRepository repository = ReportRepository.getInstance();
            assertTrue(repository.getReportNames().contains("top users by bytes"), repository.getReportNames().toString());

            // Passing true rereads the report files, so the custom file written after the start is
            // picked up; its 5 rows show that it replaced the shipped report.
            Report domains = repository.getReportRefreshing("Top Domains by Hits", true).orElseThrow();
            assertEquals(5, domains.rows(), "the custom report replaced the shipped one");
            assertEquals("count", domains.columns().get(1).value());

            // Lookup by name ignores case; the shipped user report groups by user and sums bytes.
            Report users = repository.getReport("TOP USERS BY BYTES").orElseThrow();
            assertEquals("user", users.groupField());
            assertEquals("sum:bytes", users.columns().get(1).value());
            assertTrue(repository.getReport("No Such Report").isEmpty());
        } finally {
            // Both files are removed so that later tests get the shipped Top Domains report.
            Files.delete(custom);
            Files.delete(custom.resolveSibling("broken.xml"));
        }
    }
}
