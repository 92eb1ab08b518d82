/*
 * Fans each consumed record out to its registered listeners, in the order they were added. One
 * ReentrantLock guards the list, so adding, removing, closing and dispatching never overlap. Each
 * listener's accept runs while the lock is held.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RecordListenerGroup implements EventConsumer<HttpRequest2> {

   private final List<RecordListener> listeners = new ArrayList<RecordListener>();
   private final ReentrantLock lock = new ReentrantLock();

   public void addListener(final RecordListener listener) {
      this.lock.lock();

      try {
         this.listeners.add(listener);
      }
      finally {
         this.lock.unlock();
      }
   }

   public void removeListener(final RecordListener listener) {
      this.lock.lock();

      try {
         // Only the first equal entry is removed, so a listener that was added twice remains once.
         this.listeners.remove(listener);
      }
      finally {
         this.lock.unlock();
      }
   }

   public void closeAll() {
      this.lock.lock();

      try {
         // Each listener is closed and the list is then emptied, so later consume calls reach no
         // one until listeners are added again.
         this.listeners.stream().forEach(RecordListener::close);
         this.listeners.clear();
      }
      finally {
         this.lock.unlock();
      }
   }

   @Override
   public void consume(final HttpRequest2 t) {
      this.lock.lock();

      try {
         // If a listener throws, the remaining listeners miss this record and the exception
         // propagates; the finally still releases the lock.
         this.listeners.stream().forEach(listener -> {
            listener.accept(t);
         });
      }
      finally {
         this.lock.unlock();
      }
   }

   @Override
   public void complete() {
      // We don't use this
   }

}
