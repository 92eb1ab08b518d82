/*
 * Declares the one method each hit-record sink implements; MetricIndexWriter sends each record to
 * the metric server.
 */
package unnamed;

/**
 * Writes hit records to their destination.
 */
public interface MetricWriter {
    void write(HttpRequest2 record);
}
