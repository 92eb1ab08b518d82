/*
 * Runs the accounts XML write as a queued job. The job registers under the JobNames name, which
 * the writer also checks before reporting progress, so progress appears only when the write runs
 * through this job.
 */
package unnamed;

/**
 * A job wrapper around {@link BrowserAccountXmlWriter}, allowing an interface into the JobQueue queueing mechanism
 */
public final class BrowserAccountXmlWriteJob extends CancellationToken {
    private final String jobName = "jobQueueDataBrowserUserAccountXmlWrite";

    public BrowserAccountXmlWriteJob() {
        super(JobNames.getJobName(), 0);
        final String method = "constructor";

        this.setDescription(JobNames.getJobDescription());
    }

    @Override
    public boolean performJob() {
        final String method = "performJob";

        // On failure the successful flag stays unset and only the message changes.
        if (!BrowserAccountXmlWriter.writeAccountsXml()) {
            this.setMessage("Unable to save Access Accounts data to disk");
            return false;
        }

        this.setSuccessful(true);
        this.setMessage("Successfully saved Access Accounts data to disk");

        return true;
    }
}
