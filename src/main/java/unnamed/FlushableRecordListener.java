/*
 * A record listener that can be told to write out what it holds now.
 */
package unnamed;

public interface FlushableRecordListener extends RecordListener {

   void flush();

}
