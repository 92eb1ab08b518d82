/*
 * Takes a record and returns whether it accepted it; flush and close do nothing unless overridden.
 */
package unnamed;

public interface RecordPopulator {
   boolean accept(HttpRequest2 record);

   default void flush() {}

   default void close() {}
}
