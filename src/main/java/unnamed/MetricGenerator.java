/*
 * Pairs records of open transactions by source id and hands every record on to a writer. accept
 * caches an open record under its source id. The next open record with that id writes the cached
 * one, with the measured gap as its duration. Cached records that are never paired are written by
 * the cache's removal listener when they expire, or on flush or close, with the expiry as their
 * duration. A timer calls cleanUp every expiry interval, so expired entries are written even when
 * no further records arrive. accept and the cleanup task lock the same object.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MetricGenerator implements ExpiringRecordListener, FlushableRecordListener {

   private static final String GENERATOR_NAME = "MetricGenerator";

   private Cache<String, HttpRequest2> cache;
   private Timer timer;
   /**
    * Serves both as the cache lifetime and as the cap on a paired duration; defaults to 180
    * seconds.
    */
   private int expirySeconds;
   private final MetricWriter listener;

   private class CleanupTask extends TimerTask {

      @Override
      public void run() {
         // Locked like accept, so an entry accept is writing is not also written on expiry here.
         synchronized (MetricGenerator.this) {
            MetricGenerator.this.cache.cleanUp();
         }
      }
   }

   public MetricGenerator(final MetricWriter listener) {
      this.timer = new Timer();
      this.expirySeconds = 3 * 60;
      this.listener = listener;
      this.resetCache(this.expirySeconds);
   }

   private void resetCache(final int expiryDuration) {
      // The open transactions of a replaced cache are written now, as by flush, so none is lost.
      if (null != this.cache) {
         this.flush();
      }
      // The listener fires on expiry, invalidation and replacement. Only records still marked
      // pending are written, so a record accept has already written and un-marked is not written a
      // second time when put replaces it.
      this.cache = CacheBuilder.newBuilder().removalListener(notification -> {
         final HttpRequest2 toEvict = (HttpRequest2) notification.getValue();

         if (toEvict != null && toEvict.isPending()) {
            this.listener.write(toEvict);
         }
      }).expireAfterWrite(expiryDuration, TimeUnit.SECONDS).build();

      // A cancelled Timer cannot be reused, so a fresh one is created. With 180 seconds, the first
      // cleanup runs after 180000 ms and then every 180000 ms.
      this.timer.cancel();
      this.timer = new Timer();

      final long interval = expiryDuration * 1000L;

      this.timer.scheduleAtFixedRate(new CleanupTask(), interval, interval);
   }

   @Override
   public synchronized void accept(final HttpRequest2 record) {
      // Open records without a "docid" field are held for pairing. A record with "docid" is marked
      // complete before it is written. Any other record, such as a closed transaction without
      // "docid", is written straight through.
      if (record.getTransaction().isOpen() && record.getFields().get("docid") == null) {
         //Open transaction: write out the cached one with the same key, then cache this one.

         final HttpRequest2 open = this.cache.getIfPresent(record.getSource().getId());

         if (null != open) {
            open.setPending(false);

            // Example: the cached record at t=0 s and the new one at t=150 s give 150, which is
            // stored as is when the expiry is 180. A gap of 200 s is capped to 180. abs makes the
            // order of the timestamps irrelevant.
            final long duration = Math.abs(Duration.between(open.getTimestamp(), record.getTimestamp()).getSeconds());

            if (duration > this.expirySeconds) {
               open.getTransaction().setDurationSeconds(this.expirySeconds);
            }
            else {
               open.getTransaction().setDurationSeconds((int) duration);
            }

            listener.write(open);
         }

         // This provisional duration stays on the record if it is later expired or flushed without
         // a partner.
         record.getTransaction().setDurationSeconds(this.expirySeconds);

         this.cache.put(record.getSource().getId(), record);

         return;
      }
      else if (record.getFields().get("docid") != null) {
         record.getTransaction().setComplete(true);
      }

      this.listener.write(record);
   }

   @Override
   public int getExpirySeconds() {
      return this.expirySeconds;
   }

   /**
    * The new value takes effect both as the new cache lifetime and as the cap used by later accept
    * calls.
    */
   @Override
   public void setExpirySeconds(final int seconds) {
      this.expirySeconds = seconds;

      this.resetCache(this.expirySeconds);
   }

   /**
    * Writes the open transactions now, each with its provisional duration.
    */
   @Override
   public void flush() {
      // invalidateAll passes every entry to the removal listener, and cleanUp runs any maintenance
      // the cache still has pending.
      this.cache.invalidateAll();
      this.cache.cleanUp();
   }

   @Override
   public void close() {
      // The timer is stopped first, so no cleanup task runs after the remaining records have been
      // written.
      this.timer.cancel();

      this.cache.invalidateAll();

      this.cache.cleanUp();
   }

}
