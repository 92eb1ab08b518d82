package unnamed;

import java.io.PrintWriter;

import wc.browser.accounts.browserUserAccountData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Static utility class containing the algorithm for writing {@link browserUserAccountData} entries to the
 * accounts XML file
 */
public final class BrowserAccountXmlWriter {
    private static final String writerName = "browserUserAccountXmlWriter";
    /**
     * The path is resolved once, when the class loads.
     */
    private static final String dbPath = utilProductPaths.createDbPath(BrowserAccountStore.getDatabaseFile());

    /**
     * @return false when the file could not be written
     */
    public static boolean writeAccountsXml() {
        final String method = "method";

        // The token is kept only when the running job is this one; otherwise no progress is
        // reported.
        CancellationToken token = jobQueue.getInstance().getCurrentRunningData();
        if (null != token) {
            //only report progress when this job is the running one
            if (!token.getName().equals(JobNames.getJobName())) {
                token = null;
            }
        }

        PrintWriter out = null;

        try {
            // Creates or truncates the file. An unknown charset name throws, and the catch below
            // handles it.
            out = new PrintWriter(dbPath, FileEncoding.getCharsetName());

            // All account XML goes inside a single top element.
            out.println("<top>");
            final int max = BrowserAccountStore.getInstance().countAccounts();
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(writerName, method, "writing a total of (" + max + ") access accounts");
            }
            int current = 1;
            for (final browserUserAccountData accountData : BrowserAccountStore.getInstance().getAccounts()) {
                out.println(accountData.toXml());
                // The max check avoids dividing by zero. With 4 accounts, progress goes 25, 50,
                // 75, 100.
                if (max > 0) {
                    if (null != token) {
                        token.setProgress(current++ * 100 / max);
                    } else {
                        if (null != token) {
                            token.setProgress(100);
                        }
                    }
                }
            }
            out.println("</top>");
            // Closing here flushes the output; the close in finally then has no further effect.
            // PrintWriter keeps write errors, such as a full disk, to itself until checkError.
            out.close();
            return !out.checkError();
        } catch (Exception e) {
            // Errors are logged, not rethrown; the caller learns of them from the result.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(writerName, method, "Unable to Write to file("
                        + BrowserAccountStore.getDatabaseFile() + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(writerName, method, e);
            }
            return false;
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }
}
