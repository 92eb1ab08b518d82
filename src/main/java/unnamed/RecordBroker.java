package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Queues records and drains them to the listener group in tasks handed to submit. shutdown waits
 * for the last drain before closing the listeners.
 */
public class RecordBroker extends EventBroker {

   private static final String BROKER_NAME = "MetricLogRecordBroker";

   public static final EventType LOG_HIT_TYPE = () -> "METRIC_LOG_HIT";

   private final RecordListenerGroup listeners;
   private final BlockingDeque<HttpRequest2> queue = new LinkedBlockingDeque<HttpRequest2>();
   private long maxQueueSize = 0;
   /**
    * This is volatile so drain tasks running on other threads see shutdown.
    */
   private volatile boolean closing = false;
   private final CompletableFuture<Boolean> flushFuture = new CompletableFuture<Boolean>();

   public RecordBroker(final RecordListenerGroup listeners) {
      this.listeners = listeners;
   }

   @Override
   public EventType getEventType() {
      return LOG_HIT_TYPE;
   }

   /**
    * Synchronized with shutdown's closing, so no record is queued once shutdown has begun.
    */
   public synchronized void enqueue(final HttpRequest2 record) {
      try {
         if(this.closing) {
            return;
         }

         // The deque is created without a bound, so putLast does not wait for space.
         this.queue.putLast(record);

         // This is a high-water mark, reported only at shutdown.
         this.maxQueueSize = Math.max(this.maxQueueSize, this.queue.size());

         // Every enqueue submits a drain. One drain may empty the records of several enqueues,
         // leaving later tasks with nothing to do.
         this.submit(() -> {
            HttpRequest2 queueRecord;

            while ((queueRecord = this.queue.poll()) != null) {
               this.listeners.consume(queueRecord);
            }

            // flushFuture completes in a drain that runs after closing is set and leaves the queue
            // empty, or in the task shutdown submits last. Enqueues after that point are discarded.
            if(this.closing && this.queue.isEmpty()) {
               this.flushFuture.complete(true);
            }

         });
      }
      catch(InterruptedException e) {

      }
   }

   public RecordListenerGroup getListeners() {
      return this.listeners;
   }

   public synchronized long getMaxQueueSize() {
      return this.maxQueueSize;
   }

   public void shutdown() {
      synchronized (this) {
         this.closing = true;
      }
      // This task runs after every drain already submitted, also one still consuming the last
      // polled record.
      this.submit(() -> this.flushFuture.complete(true));

      // Once the drains are done there is no wait. Otherwise it waits up to one minute, reports a
      // timeout, and closes the listeners either way.
      if (!this.flushFuture.isDone()) {
         final Instant start = Instant.now();

         try {
            this.flushFuture.get(1, TimeUnit.MINUTES);
         }
         catch (TimeoutException | InterruptedException | ExecutionException e) {
            ErrorReporter.getInstance().reportError(BROKER_NAME, ErrorReporter.EventSeverity.METRIC, String.format("ERROR: While waiting for broker to flush queue for shutdown. %s", e));
         }

         ErrorReporter.getInstance().reportInfo(BROKER_NAME, ErrorReporter.EventSeverity.METRIC, String.format("Broker flushed queue in %s. Max Queue Size: %d", Duration.between(start, Instant.now()), this.maxQueueSize));
      }

      this.listeners.closeAll();
   }

}
