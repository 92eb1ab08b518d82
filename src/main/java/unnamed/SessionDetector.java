/*
 * Opens a MetricIndexWriter for one metric server. Every sink from getRecordSink forwards its
 * records to that one writer. close() closes the writer and logs a failure, with the uid and
 * tenant, instead of throwing.
 */
package unnamed;

/**
 * Takes the hit records of one import for a log source and writes them to its metric server; the
 * web sessions are built from them afterwards by the "Session Analyzer" job that the import queues.
 */
public class SessionDetector {

    private final String uid;
    private final String tenant;
    private final MetricIndexWriter writer;

    public SessionDetector(String uid, String tenant, MetricServerConfiguration metricServer) {
        this.uid = uid;
        this.tenant = tenant;
        this.writer = new MetricIndexWriter(metricServer);
    }

    public RecordSink getRecordSink() {
        // The method reference is bound to this writer, so all sinks handed out share it and stop
        // working once close() has run.
        return writer::write;
    }

    public void close() {
        try {
            writer.close();
        } catch (java.io.IOException e) {
            // The IOException is only logged, so the caller's own cleanup goes on.
            AppLogger.getInstance().error("SessionDetector", "close", "Closing the writer of " + uid + "/" + tenant + ". " + e);
        }
    }

    /**
     * Where the records go.
     */
    public interface RecordSink {
        void add(HttpRequest2 record);
    }
}
