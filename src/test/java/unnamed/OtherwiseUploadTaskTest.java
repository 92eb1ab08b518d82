/*
 * Uploads one entry three times: first with a URL unique to the run, then the same entry again,
 * then without a URL. The first is expected to be stored, the repeat to succeed as a call while
 * its result reports failure, and the URL-less one to fail with the service's own "url missing"
 * message.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import wc.list.otherwise.OtherwiseEntryData;

/** E3 on the list-server stand-in (stubs/list-server), reached through wc.api.url. */
class OtherwiseUploadTaskTest {

    @Test
    void anEntryIsStoredOnceAndARefusalCarriesTheServiceError() {
        OtherwiseEntryData entry = new OtherwiseEntryData();
        entry.setSerial("S-1001");
        // The nanoTime part keeps the first upload new to the stub on every run.
        entry.setUrl("http://new-" + System.nanoTime() + ".unlisted.test/");

        OtherwiseUploadResponse first = new OtherwiseUploadTask(entry).call();
        assertTrue(first.isSuccess());
        assertTrue(first.getResult().isSuccess());
        OtherwiseUploadResponse again = new OtherwiseUploadTask(entry).call();
        assertTrue(again.isSuccess());
        // The call itself succeeds, but the result for an entry already stored reports failure.
        assertFalse(again.getResult().isSuccess());

        entry.setUrl(null);
        OtherwiseUploadResponse refused = new OtherwiseUploadTask(entry).call();
        assertFalse(refused.isSuccess());
        assertEquals("url missing", refused.getMessage());
    }
}
