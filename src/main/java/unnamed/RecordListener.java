/*
 * Receives each record; close does nothing unless overridden.
 */
package unnamed;

public interface RecordListener {
   void accept(HttpRequest2 record);

   default void close() {}
}
