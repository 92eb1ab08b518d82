/*
 * A record listener with an expiry in seconds that can be read and changed.
 */
package unnamed;

public interface ExpiringRecordListener extends RecordListener {

   int getExpirySeconds();

   void setExpirySeconds(int seconds);

}
