/*
 * volatile makes a stop() on the job's thread visible to the source's thread. Once stopped, it
 * stays stopped.
 */
package unnamed;

/**
 * Lets a job stop the record source that reads its log: the source checks isStopped() between records.
 */
public class SourceControl {

    private volatile boolean stopped;

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
