/*
 * Collects sample hit records from a logfile configuration. Parsed log records reach accept, go
 * through an AdapterContext that calls back into process, and are added until maxRecords is
 * reached; rejected messages only raise the error count. The result future completes either when
 * the cap is reached or when a timed get runs out of time. All state changes happen under the
 * collector's lock.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;

/**
 * Collects the hit records that a logfile configuration makes of live syslog messages: the records
 * of its record parsers, and its parsed log records as the import turns them into hit records
 * (those without a readable time are left out). The result is complete once it holds maxRecords
 * records, or at the end of a timed wait on it with the records it holds then; the messages that
 * gave no record are counted as errors.
 */
public class RecordCollector implements RecordConsumer, RecordProcessor {

    private final LogfileConfiguration configuration;
    private final int maxRecords;
    private final List<HttpRequest2> records = new ArrayList<>();
    /**
     * The timed get is overridden so that running out of time completes the future with the
     * records held so far, not with a TimeoutException; an untimed get still waits for the cap.
     */
    private final CompletableFuture<List<HttpRequest2>> result = new CompletableFuture<>() {
        @Override
        public List<HttpRequest2> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
            try {
                return super.get(timeout, unit);
            } catch (TimeoutException e) {
                // Taking the collector's lock keeps the snapshot from being made while process is
                // adding a record.
                synchronized (RecordCollector.this) {
                    // If process has already completed the future, this complete does nothing and
                    // the earlier list is returned.
                    complete(List.copyOf(records));
                }
                return super.get();
            }
        }
    };
    private final AdapterContext adapter;
    private int errorCount;

    /**
     * @param priority the collector's priority (one collector is registered at a time, so it is not used)
     */
    public RecordCollector(LogfileConfiguration configuration, int priority, int maxRecords) {
        this.configuration = configuration;
        this.maxRecords = maxRecords;
        ZoneId zone = ZoneId.systemDefault();
        // The time range goes from LocalDateTime.MIN to MAX in the system zone, the widest one
        // these types can express, with no record options and an unstopped SourceControl.
        this.adapter = new AdapterContext(new AdapterContext.TimeRange(LocalDateTime.MIN.atZone(zone), LocalDateTime.MAX.atZone(zone), zone),
                Map.of(), this::process, new SourceControl());
    }

    @Override
    public synchronized void process(HttpRequest2 record) {
        // Records past the cap are discarded. With maxRecords 3, the third record completes the
        // result, and a fourth is neither added nor changes it. With maxRecords 0, the first
        // record completes an empty result.
        if (records.size() < maxRecords) records.add(record);
        if (records.size() >= maxRecords) result.complete(List.copyOf(records));
    }

    @Override
    public synchronized void accept(LogRecord record, String source) {
        // The adapter calls process on this thread while the lock is still held, which works
        // because Java monitors are reentrant.
        adapter.accept(record, source);
    }

    @Override
    public synchronized void reject(String message) {
        // Only rejects are counted.
        errorCount++;
    }

    public CompletableFuture<List<HttpRequest2>> getResult() {
        return result;
    }

    public synchronized int getErrorCount() {
        return errorCount;
    }

    public LogfileConfiguration getConfiguration() {
        return configuration;
    }
}
