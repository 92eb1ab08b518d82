/*
 * Holds the state that a job and the code watching it share across threads: the job updates its
 * status, progress and message while performJob() runs, and others read them or call cancelJob().
 * Cancelling only sets a flag and runs the handler, so the work stops only where performJob()
 * checks isCancelled() or the handler stops it.
 */
package unnamed;

/**
 * A job for the job queue: its name, description, status text, progress (0-100), outcome and
 * message, and a cancel flag. Subclasses do their work in performJob().
 */
public abstract class CancellationToken {

    private final String name;
    /**
     * Every field is volatile so a value written on the job's thread is seen by readers on other
     * threads; the id stays -1 until setId is called.
     */
    private volatile int id = -1;
    private volatile String description = "";
    private volatile String owner = "";
    private volatile String status = "";
    private volatile String message = "";
    private volatile int progress;
    private volatile boolean successful;
    private volatile boolean cancelled;
    private volatile Runnable cancellationHandler;

    protected CancellationToken(String name, int progress) {
        this.name = name;
        this.progress = progress;
    }

    /**
     * Does the job's work; returns true when it succeeded.
     */
    public abstract boolean performJob();

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the product the job works for
     */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Sets the progress and, as the status, what the job is doing.
     */
    public void reportProgress(int progress, String message) {
        setProgress(progress);
        setStatus(message);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the job cancelled and runs its cancellation handler, if one is set.
     */
    public void cancelJob() {
        cancelled = true;
        // Copied to a local first so that a concurrent setCancellationHandler(null) cannot clear
        // it between the null check and the run.
        Runnable handler = cancellationHandler;
        if (handler != null) {
            handler.run();
        }
    }

    /**
     * Sets what cancelJob() runs to stop the work in progress; null for nothing.
     */
    public void setCancellationHandler(Runnable handler) {
        this.cancellationHandler = handler;
    }

    @Override
    public String toString() {
        // Example: a job named "Custom URL Cleanup" with id 7 prints "Custom URL Cleanup(7)".
        return name + "(" + id + ")";
    }
}
