/*
 * Adapts an ImportJob to the QueueJob interface the importer reports through. Status codes become
 * readable status text on the job, progress and cancellation pass straight through, and the
 * success flag is kept here.
 */
package unnamed;

/**
 * The import's view of its job: status codes (1: started, 9: importing the file given as the
 * argument), progress, the cancel flag, and whether the parse succeeded.
 */
public class ImportProgressMonitor implements QueueJob {

    private final ImportJob job;
    /**
     * Volatile, because the importing thread may set it while another thread reads it.
     */
    private volatile boolean successful;

    public ImportProgressMonitor(ImportJob job) {
        this.job = job;
    }

    public void setStatus(int code, String[] args) {
        // Example: code 9 with args {"a.log"} gives "Importing a.log", code 1 gives "Import
        // started" and code 4 gives "Status 4". args are read only for code 9.
        job.setStatus(code == 9 ? "Importing " + String.join(" ", args) : code == 1 ? "Import started" : "Status " + code);
    }

    @Override
    public void setProgress(int progress) {
        job.setProgress(progress);
    }

    public boolean isCancelled() {
        return job.isCancelled();
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public ImportJob getJobStatus() {
        return job;
    }
}
