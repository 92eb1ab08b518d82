package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each record goes to every listener in registration order. The lock serialises delivery with add,
 * remove and closeAll, so no listener gets a record after closeAll returns.
 */
public class RecordListenerGroup implements EventConsumer<HttpRequest2> {

   private final List<RecordListener> listeners = new ArrayList<RecordListener>();
   private final ReentrantLock lock = new ReentrantLock();

   public void addListener(final RecordListener listener) {
      final Lock lockInt = this.lock;

      lockInt.lock();

      try {
         this.listeners.add(listener);
      }
      finally {
         lockInt.unlock();
      }
   }

   public void removeListener(final RecordListener listener) {
      final Lock lockInt = this.lock;

      lockInt.lock();

      try {
         this.listeners.remove(listener);
      }
      finally {
         lockInt.unlock();
      }
   }

   public void closeAll() {
      final Lock lockInt = this.lock;

      lockInt.lock();

      try {
         // Listeners are closed in order, then removed. Listeners added afterwards start from an
         // empty group.
         this.listeners.stream().forEach(RecordListener::close);
         this.listeners.clear();
      }
      finally {
         lockInt.unlock();
      }
   }

   @Override
   public void consume(final HttpRequest2 t) {
      final Lock lockInt = this.lock;

      lockInt.lock();

      try {
         // accept runs while the lock is held, so a slow listener delays adds, removes and other
         // deliveries.
         this.listeners.stream().forEach(listener -> {
            listener.accept(t);
         });
      }
      finally {
         lockInt.unlock();
      }
   }

   @Override
   public void complete() {
      // We don't use this
   }

}
