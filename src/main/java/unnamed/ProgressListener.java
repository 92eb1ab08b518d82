/*
 * Adds to ProgressObserver's end-of-parse handling by also recording on the import monitor whether
 * the parse succeeded.
 */
package unnamed;

/**
 * A ProgressObserver for a record source: its end also tells the import's monitor whether the
 * source was read through.
 */
public class ProgressListener extends ProgressObserver {

    /**
     * Kept here as an ImportProgressMonitor so that setSuccessful can be called on it.
     */
    private final ImportProgressMonitor monitor;

    public ProgressListener(ImportProgressMonitor monitor, CancellationToken status) {
        super(monitor, status);
        this.monitor = monitor;
    }

    @Override
    public void parseComplete(boolean parsed, Outcome reason, ParserObservation finalParserObservation) {
        // The superclass handling runs first, then the monitor gets the parsed flag as is,
        // whatever the outcome.
        super.parseComplete(parsed, reason, finalParserObservation);
        monitor.setSuccessful(parsed);
    }
}
