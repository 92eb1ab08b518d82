package unnamed;

/**
 * Implementation of ParserObserver base interface that:
 * 1) Records parse progress to referenced object (QueueJob)
 * 2) Logs progress data
 * 3) Flags when parsing is complete
 * @see ParserObserver
 * @see ParserObservation
 */
public class ProgressObserver
    implements ParserObserver
{
    // Local object references
    private final QueueJob progressSink;
    /**
     * Receives the same progress values as the queue job.
     */
    private final CancellationToken statusSink;

    // Local state flags
    private boolean completed = false;

    /**
     * Constructor
     * @param progressSink Controlling queue job object that represents the parse job (data stored in queue and UI).
     */
    public ProgressObserver(QueueJob progressSink, CancellationToken statusSink) {
        // Set local attributes
        this.progressSink = progressSink;
        this.statusSink = statusSink;
    }

    /**
     * Record progress to QueueJob.
     * @param parserObservation Event data object for notification during log parse.
     * @see ParserObservation
     */
    public void parseProgress(ParserObservation parserObservation) {

        // Get progress percentage and record in the progress int pointer
        int progress = (int) (parserObservation.getProgress() * 100);

        // Set object progress
        progressSink.setProgress(progress);
        // The observed fraction is scaled to percent and truncated; for example, 0.457 becomes 45.
        // Both sinks always get the same value.
        statusSink.setProgress(progress);
    }
    /**
     * Flag when parsing is complete. Also log parsing run information as Event Debug (if Event Debug enabled).
     * @param parsed True if log file successfully parsed.
     * @param reason Reason for parse completion (whether it was parsed, and if not, the reason why not).
     * @param finalParserObservation Data from final completion (includes stats about parse).
     * @see ParserObserver.Outcome
     */
    public void parseComplete(boolean parsed, ParserObserver.Outcome reason, ParserObservation finalParserObservation) {

        // Final progress
        progressSink.setProgress(100);
        // Both sinks are forced to 100 even when parsing failed, so progress alone does not show
        // success. Use isComplete for that.
        statusSink.setProgress(100);

        // Completed and status.
        this.completed = parsed;

        // The guard avoids building the observation string when debug logging is off.
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug("JobQueueProgressObserver", "parseComplete",
                    String.format("Final Parser Observation Data (outcome=%s) (success=%s): %s",
                            reason, parsed, finalParserObservation));
        }
    }

    /**
     * Returns true if the parse completed successfully.
     * @return True if parse completed, false otherwise.
     */
    public boolean isComplete() { return this.completed; }
}
