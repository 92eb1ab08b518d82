/*
 * Holds one shared map of report definitions keyed by title, ignoring case, and fills it from an
 * XML archive, a custom reports directory and classpath resources. The archive is chosen once at
 * construction from the session reporting setting. It is reread on each load until one read
 * succeeds, while the custom directory is rescanned on every load. getReportNames always loads,
 * but getReport only reads the map, so reports appear there only after a name listing, a
 * refreshing lookup, addReport or loadResourceReport.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import wc.reporter.reports.Report;
import wc.utils.list.listhackInterface;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

public final class ReportRepository {

    private static final String logSource = "ReportRepository";

    /**
     * These paths are fixed at class initialization from the product paths returned at that time.
     */
    private static final String rootReportsWar = utilProductPaths.getRootDirectory() + "/reports.war";
    private static final String sessionReportsWar = utilProductPaths.getRootDirectory() + "/sessionreports.war";
    private static final String customReportsDirectory = utilProductPaths.getMyFilesDirectory() + "/customReports";

    /**
     * Set only after every archive file was read without an IOException, so a failed archive read
     * is retried on the next load.
     */
    private boolean loaded = false;
    /**
     * Fixed at construction, and a missing plugin config counts as false.
     */
    private final boolean sessionReporting;
    /**
     * Titles that differ only in case map to one entry, and names iterate in case-insensitive
     * order.
     */
    private final Map<String, Report> reports = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Created eagerly with the class, so the constructor reads the plugin config during class
     * initialization.
     */
    private static final ReportRepository instance = new ReportRepository();

    private ReportRepository() {

        final pluginCfgData settings = listhackInterface.getInstance().getPluginCfgData();

        // Check for session reporting
        sessionReporting = settings != null && settings.sessionReportingGet();
    }

    public static final ReportRepository getInstance() { return instance; }

    /**
     * Returns the map's live key view rather than a copy, so later loads change what the caller
     * sees.
     */
    public Set<String> getReportNames() {
        loadWarReports();
        return reports.keySet();
    }

    /**
     * Never triggers loading, so before any load the result is empty.
     */
    public Optional<Report> getReport(String key) { return getReportRefreshing(key, false); }

    public Optional<Report> getReportRefreshing( String key, boolean refresh) {
        if(refresh) {
            loadWarReports();
        }
        // A missing title gives an empty Optional, and lookup ignores case, so "summary" finds
        // "Summary".
        return Optional.ofNullable(reports.get(key));
    }

    private void loadWarReports() {

        if (!loaded) {

            warFileHandler reportsWar = null;
            try {
                final String reportFiles = sessionReporting ? sessionReportsWar : rootReportsWar;

                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(logSource, "checkForXmlReports", "Using report file of: " + reportFiles);
                }

                reportsWar = new warFileHandler(reportFiles);

                // Each listed file is parsed from its own stream. An IOException aborts the
                // remaining files and leaves loaded false, but reports already added stay in the
                // map.
                for (String reportFilename : reportsWar.listFiles("/")) {
                    addXmlReport(new XmlReportParser(reportsWar.openInputStream("/" + reportFilename)), reportFiles + "/" + reportFilename);
                }

                loaded = true;
            } catch (IOException e) {

                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(logSource, "checkForXmlReports", "IOException occured: " + e.getMessage());
                }

            } finally {
                try {
                    // Closes the archive whether reading succeeded or not, and a failure to close
                    // is only logged.
                    if (null != reportsWar) { reportsWar.close(); }
                } catch (IOException ew) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(logSource, "checkForXmlReports", "Error closing war file: " + ew.getMessage());
                    }
                }
            }
        }

        // Runs even when the archive is already loaded, so custom reports are reread on each load
        // and replace entries with the same title.
        try {
            // Load custom reports if they are present
            loadCustomReports();
        } catch (IOException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(logSource, "checkForXmlReports", "Error adding custom reports: " + ex);
            }
        }
    }

    /**
     * Loads all custom reports if they are present.
     *
     * @throws IOException
     */
    private void loadCustomReports() throws IOException {
        // A missing directory is skipped silently. Only *.xml entries directly in that directory
        // are read.
        if (Files.exists(Paths.get(customReportsDirectory))) {
            try (DirectoryStream<Path> customReports = Files.newDirectoryStream(Paths.get(customReportsDirectory), "*.xml")) {
                for (Path reportPath : customReports) {
                    // Each file is guarded on its own, so one bad custom report is logged and the
                    // others still load.
                    try {
                        addXmlReport(new XmlReportParser(reportPath.toString()), reportPath.toString());
                    } catch (Exception ee) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(logSource, "addCustomReports", "File " + reportPath + ": exception occured.");
                            logging.getInstance().perrStackTrace(logSource, "addCustomReports", ee);
                        }
                    }
                }
            } catch (DirectoryIteratorException ex) {
                // I/O Error encountered during the iteration, the cause is an IOException
                throw ex.getCause();
            }
        }
    }

    // Handler for filling out the reports.
    private void addXmlReport(final XmlReportParser xmlReport, final String filename) {

        // A file that fails to parse is only logged and never reaches addReport.
        if (xmlReport.isParsed()) {
            // Only the first parsed report of the file is used.
            addReport(xmlReport.getReports().get(0));
        } else if (logging.getInstance().perrReady()) {
            logging.getInstance().perr(logSource, "addXmlFileToEngine", "XML Log Report file " + filename + ": unable to parse.");
        }
    }

    public void addReport(Report report) {
        // The title label is the key, so a later report with the same title, in any case,
        // overwrites the earlier one.
        reports.put(report.titleGet().labelGet(), report);
    }

    public void loadResourceReport(final String fileName) {

        try {
            // Any exception from reading or parsing the resource is logged and swallowed, so
            // callers get no sign of failure.
            addXmlReport(new XmlReportParser(getClass().getResourceAsStream(fileName)), fileName);
        } catch (Exception ee) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(logSource, "checkForXmlReports", "Resource " + fileName + ": exception occured.");
                logging.getInstance().perrStackTrace(logSource, "checkForXmlReports", ee);
            }
        }
    }

}
