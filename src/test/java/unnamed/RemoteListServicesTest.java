/*
 * Checks RemoteListLookupProvider and RemoteTagLoader against the service named by the
 * wc.list.urlcheckerservice.url property. The provider must be initialised with a serial before
 * lookup, countEntries and isHealthy are used. The second test points the property at a closed
 * loopback port and restores the old value in finally.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** E2 on the list-server stand-in (stubs/list-server, entries.json). */
class RemoteListServicesTest {

    @Test
    void lookupCountHealthAndTagsComeFromTheService() throws Exception {
        RemoteListLookupProvider provider = new RemoteListLookupProvider(new ErrorStatusHolder());
        // init returns READY once the service answers for the given serial.
        assertEquals(InitResult.READY, provider.init(InitContextFactory.builder().withSerial("S-1001").build()));
        // A URL without a scheme still matches; each entry carries its category in catindex.
        assertEquals(List.of(60), provider.lookup("video.example.net/live/now?channel=3").stream().map(e -> e.getInt("catindex")).toList());
        assertTrue(provider.lookup("http://unlisted.test/").isEmpty());
        assertEquals(6, provider.countEntries());
        assertTrue(provider.isHealthy());
        // Releases what the provider holds once the checks are done.
        provider.clear();

        // Tag configs come back in the service's order.
        assertEquals(List.of("Web Mail", "Live Video"), new RemoteTagLoader().getConfigs().stream().map(e -> e.getString("name")).toList());
    }

    @Test
    void anUnreachableServiceCountsMinusOneAndGivesNoTags() throws Exception {
        String url = System.getProperty("wc.list.urlcheckerservice.url");
        // Port 1 on loopback is expected to refuse, so every call fails to reach the service.
        System.setProperty("wc.list.urlcheckerservice.url", "http://127.0.0.1:1");
        try {
            RemoteListLookupProvider provider = new RemoteListLookupProvider(new ErrorStatusHolder());
            provider.init(InitContextFactory.builder().withSerial("S-1001").build());
            // A failed count gives -1 rather than 0, which tells it apart from an empty list;
            // lookups give no entries and tag loading gives none.
            assertEquals(-1, provider.countEntries());
            assertTrue(provider.lookup("example.com").isEmpty());
            assertTrue(new RemoteTagLoader().getConfigs().isEmpty());
        } finally {
            System.setProperty("wc.list.urlcheckerservice.url", url);
        }
    }
}
