/*
 * The base for reading a log source. A subclass implements readRecords and calls emit; emit counts
 * each record and forwards it under the source name. run performs one read and reports COMPLETE,
 * CANCELLED or FAILED to the progress listener, together with the count. The progress listener,
 * session detector and adapter context must all be set before run, because they are used without
 * null checks.
 */
package unnamed;

import wc.reporter.parser.LogRecord;

/**
 * Reads the records of a log source and hands each, with the source's name, to the adapter
 * context. run() tells the progress listener whether the source was read through (not when it was
 * stopped) and closes the session detector.
 */
public abstract class RecordSource {

    private final String name;
    private final SourceControl control = new SourceControl();
    private ParserObserver progressListener;
    private SessionDetector sessionDetector;
    private AdapterContext adapterContext;
    /**
     * Counts every emitted record over the life of the source. It is only ever incremented, and
     * run reports it.
     */
    private long records;

    protected RecordSource(String name) {
        this.name = name;
    }

    /**
     * Reads the records, calling emit for each, until the end or until the control is stopped.
     */
    protected abstract void readRecords() throws Exception;

    protected void emit(LogRecord record) {
        records++;
        adapterContext.accept(record, name);
    }

    public void run() throws RecordSourceException {
        try {
            readRecords();
            // A read that ends without the control being stopped counts as complete. A stopped
            // read counts as cancelled, but its progress is still reported as 1.0.
            boolean parsed = !control.isStopped();
            progressListener.parseComplete(parsed, parsed ? ParserObserver.Outcome.COMPLETE : ParserObserver.Outcome.CANCELLED,
                    new ParserObservation(1.0, records));
        } catch (Exception e) {
            // A failure reports progress 0 with the count so far, then wraps the exception with
            // the source name.
            progressListener.parseComplete(false, ParserObserver.Outcome.FAILED, new ParserObservation(0, records));
            throw new RecordSourceException("Reading " + name, e);
        } finally {
            // The detector is closed on every path, including failure and cancellation.
            sessionDetector.close();
        }
    }

    public SourceControl getControl() {
        return control;
    }

    public void setProgressListener(ParserObserver progressListener) {
        this.progressListener = progressListener;
    }

    public void setSessionDetector(SessionDetector sessionDetector) {
        this.sessionDetector = sessionDetector;
    }

    public void setAdapterContext(AdapterContext adapterContext) {
        this.adapterContext = adapterContext;
    }
}
