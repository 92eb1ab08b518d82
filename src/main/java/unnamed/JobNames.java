/*
 * Returns fixed strings, the same on every call, used to name and describe queued jobs.
 */
package unnamed;

/**
 * Names and descriptions of the server's queued jobs.
 */
public final class JobNames {

    private JobNames() {
    }

    /**
     * @return the name of the job that saves the browser access accounts
     */
    public static String getJobName() {
        return "jobQueueDataBrowserUserAccountXmlWrite";
    }

    public static String getJobDescription() {
        return "Save Access Accounts to disk";
    }

    public static String getImportDeleteJobName() {
        return "jobQueueImportDataDelete";
    }
}
