/*
 * Receives integer progress updates for a queued job.
 */
package unnamed;

/**
 * The progress sink of a queued job.
 */
public interface QueueJob {

    void setProgress(int progress);
}
