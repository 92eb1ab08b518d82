/*
 * Checks the list store backed by H2 through its lifecycle. start reports READY_NEED_DATA on an
 * empty data directory and READY when an earlier store left its data there. addEntry followed by
 * complete loads entries, count and lookup read them, and reset ends every test. Each test method
 * gets a fresh temporary directory.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2ListStoreTest {

    @TempDir
    Path dir;

    @Test
    void entriesAreFoundUnderTheirParentDomainAndKeptForTheNextLoad() throws Exception {
        InitContext context = InitContextFactory.builder().withDataDir(dir.toString()).build();
        H2ListStore store = new H2ListStore(new ErrorStatusHolder());
        assertEquals(InitResult.READY_NEED_DATA, store.start(context));
        store.addEntry(entry("example.com", 2));
        store.addEntry(entry("news.example.org", 3));
        store.complete();

        assertEquals(2, store.count());
        // A full URL with www and a path still finds the entry stored for example.com. The bare
        // example.org finds nothing, because only its subdomain news.example.org was stored.
        assertEquals(List.of(2), categories(store, "http://www.example.com/a"));
        assertEquals(List.of(), categories(store, "example.org"));
        store.reset();

        // A second store on the same directory is expected to find the first store's entries kept,
        // so it needs no load.
        H2ListStore again = new H2ListStore(new ErrorStatusHolder());
        assertEquals(InitResult.READY, again.start(context));
        assertEquals(2, again.count());
        assertEquals(List.of(3), categories(again, "news.example.org"));
        again.reset();
    }

    @Test
    void aLoadAfterOneWhoseIndexAlreadyExistedIsStored() throws Exception {
        H2ListStore store = new H2ListStore(new ErrorStatusHolder());
        store.start(InitContextFactory.builder().withDataDir(dir.toString()).build());
        // complete runs after every single entry, so the second and third loads start while the
        // index from the earlier load already exists. All three entries must still be counted.
        for (String domain : List.of("a.example", "b.example", "c.example")) {
            store.addEntry(entry(domain, 1));
            store.complete();
        }

        assertEquals(3, store.count());
        store.reset();
    }

    @Test
    void anEncryptedStoreSkipsOversizedEntries() throws Exception {
        InitContext context = InitContextFactory.builder().withDataDir(dir.toString()).withEncryption(true).build();
        H2ListStore store = new H2ListStore(new ErrorStatusHolder());
        assertEquals(InitResult.READY_NEED_DATA, store.start(context));
        // A 600-character note pushes this entry over what the encrypted store accepts. It is
        // expected to be skipped, and the next entry is still loaded.
        JSONObject oversized = new JSONObject().put("domain", "big.example.com").put("note", "x".repeat(600));
        store.addEntry(new JsonConfigView(oversized));
        store.addEntry(entry("example.net", 4));
        store.complete();

        assertEquals(1, store.count());
        assertEquals(List.of(), categories(store, "big.example.com"));
        store.reset();
    }

    static JsonConfigView entry(String domain, int category) {
        return new JsonConfigView(new JSONObject().put("domain", domain).put("catindex", category));
    }

    /**
     * Maps each entry that lookup finds for the URL to its catindex, so an empty list means no
     * match.
     */
    private static List<Integer> categories(AbstractListService service, String url) {
        return service.lookup(url).stream().map(e -> e.getInt("catindex")).toList();
    }
}
