/*
 * Exercises a URL-checker client against a running service whose base URL comes from a system
 * property. One test walks every call in turn: health, entry count, tags, single lookups, a
 * chunked bulk lookup and a paged stream of domains. The other test checks how a rejected request
 * and an unreachable host surface. Each client is built from a base URL and a serial and is closed
 * by try-with-resources, so no connection outlives its test. The expected values are exactly what
 * the service holds for its six entries.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import wc.list.urlchecker.BulkLookupItem;
import wc.list.urlchecker.LookupResponse;
import wc.list.urlchecker.MatchEntry;

/** E1 on the list-server stand-in (stubs/list-server, entries.json). */
class UrlCheckerClientTest {

    /**
     * Read once at class load. If the property is unset the value is null, and every base URL
     * built from it starts with the text "null".
     */
    private static final String URL = System.getProperty("wc.list.urlcheckerservice.url");

    @Test
    void everyCallGivesWhatTheServiceComputed() throws Exception {
        // The base URL here ends in a slash, and every call below still reaches the service.
        try (UrlCheckerClient client = UrlCheckerClient.builder(URL + "/", "S-1001").build()) {
            assertTrue(client.isHealthy());
            assertEquals(6, client.countEntries());
            assertEquals(List.of("{\"name\":\"Web Mail\",\"id\":1,\"categoryid\":4,\"listtype\":1}",
                    "{\"name\":\"Live Video\",\"id\":7,\"categoryid\":60,\"listtype\":1}"), client.listTags());

            LookupResponse r = client.lookup("https://news.example.com/sports/today");
            assertEquals("news.example.com", r.getDomain());
            // Matches come most specific first: the host itself has rank 1 and its parent domain
            // rank 2.
            assertEquals(List.of("news.example.com:1", "example.com:2"), r.getMatches().stream().map(m -> m.getDomain() + ":" + m.getRank()).toList());
            assertTrue(r.getMatches().get(0).getDoc().contains("\"catindex\":27"));
            // A URL with no listed domain gives an empty match list rather than an error.
            assertTrue(client.lookup("https://unlisted.test/").getMatches().isEmpty());

            // 120 URLs go in three chunks; the items come back in the order asked
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < 120; i++) {
                // Even indexes get a host under a listed domain and odd ones an unlisted host.
                // Index 70 gets a string that is not a URL, which puts one bad entry inside the
                // second chunk.
                urls.add(i == 70 ? "bad url" : "http://h" + i + (i % 2 == 0 ? ".example.org/" : ".unlisted.test/"));
            }
            List<BulkLookupItem> items = client.bulkLookup(urls);
            // Comparing the returned URLs with the input list proves that order survives the
            // chunking.
            assertEquals(urls, items.stream().map(BulkLookupItem::getUrl).toList());
            // Index 118 is even, so its host sits under example.org and only that parent domain
            // matches. Index 119 is odd and unlisted.
            assertEquals(List.of("example.org"), items.get(118).getMatches().stream().map(MatchEntry::getDomain).toList());
            assertTrue(items.get(119).getMatches().isEmpty());
            // The bad entry is reported as an error on its own item instead of failing the whole
            // batch.
            assertTrue(items.get(70).hasError());

            // pages of 2: since 2024-06-01 there are three domains, so two pages
            assertEquals(List.of("news.example.com", "video.example.net", "wikipedia.org"),
                    client.streamDomains(LocalDate.of(2024, 6, 1), 2).toList());
        }
    }

    @Test
    void failuresCarryTheServiceAnswer() {
        try (UrlCheckerClient client = UrlCheckerClient.builder(URL, null).build()) {
            // With no serial the service answers HTTP 400. The client throws ExecutionException,
            // and its cause message carries the operation, the status and the raw response body.
            ExecutionException e = assertThrows(ExecutionException.class, () -> client.lookup("example.com"));
            assertEquals("lookup failed — HTTP 400: {\"error\":\"serial missing\"}", e.getCause().getMessage());
        }
        // Nothing listens on port 1 of the loopback address. The one-second connect timeout keeps
        // the check short, and isHealthy reports false instead of throwing.
        try (UrlCheckerClient down = UrlCheckerClient.builder("http://127.0.0.1:1", "S-1001").connectTimeout(Duration.ofSeconds(1)).build()) {
            assertFalse(down.isHealthy());
        }
    }
}
