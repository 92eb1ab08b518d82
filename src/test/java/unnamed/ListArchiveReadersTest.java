/*
 * Builds list archives with ListArchives and reads them back through the tag, category and date
 * readers, the date cursor, and the latest-date lookup. Each archive holds dated folders of the
 * form Lists/yyyyMMdd/Data. The readers are given the product directory and find data/data.war
 * beneath it, while WarListDates is given the data directory itself. The last test instead relies
 * on the archive that a server start installs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.cf.server.cfsServer;
import wc.utils.utilProductPaths;

class ListArchiveReadersTest {

    @TempDir
    Path product;

    @Test
    void tagsCategoriesAndListDatesAreReadFromTheArchive() throws Exception {
        // Three list days. The first holds categories, old tags and a date line ending in "|". The
        // second holds newer tags and a date line ending in "+". The third holds only a "+" date
        // line.
        Path war = ListArchives.write(product,
            "Lists/20250101/Data/categories.csv", "News,2,1,0,false,false,false,true,false\nshort,line\n",
            "Lists/20250101/Data/tags.json", "[{\"name\":\"Old\",\"id\":1}]",
            "Lists/20250101/Data/listdate.txt", "2025-01-01|\n",
            "Lists/20250102/Data/tags.json", "[{\"name\":\"Chat\",\"id\":1,\"apps\":[\"chat.example\",{\"id\":5}]},{\"name\":\"Mail\",\"id\":2}]",
            "Lists/20250102/Data/listdate.txt", "2025-01-02+\n",
            "Lists/20250103/Data/listdate.txt", "2025-01-03+\n");

        JsonEntryList tags = new JsonEntryList();
        tags.register(product.toString(), null);
        // The tags are expected to come from the newest day that has a tag file, so the first
        // day's Old tag is not seen. Slash paths such as apps/1/id reach into nested arrays and
        // objects.
        assertEquals(List.of("Chat", "Mail"), tags.getConfigs().stream().map(t -> t.getString("name")).toList());
        assertEquals("chat.example", tags.getConfigs().get(0).getString("apps/0"));
        assertEquals(5, tags.getConfigs().get(0).getInt("apps/1/id"));

        ProductEntryList categories = new ProductEntryList();
        categories.load(product.toString());
        // The second CSV line has too few fields and is dropped. The remaining line's nine fields
        // fill the named keys in order, and listtype 1 is added to them.
        assertEquals(1, categories.getEntries().size());
        assertTrue(new JSONObject("{\"name\":\"News\",\"catindex\":2,\"classification\":1,\"defaultthreshold\":0,\"defaultblocked\":false,"
            + "\"displayeval\":false,\"legalliability\":false,\"visit\":true,\"auditable\":false,\"listtype\":1}")
            .similar(categories.getEntries().get(0).getData()));

        DateEntryList dates = new DateEntryList();
        dates.load(product.toString());
        // A "|" suffix marks the master list and "+" marks the others, as the expected booleans
        // show.
        assertEquals(List.of("20250101:true", "20250102:false", "20250103:false"),
            dates.getEntries().stream().map(d -> d.getString("listdate") + ":" + d.getBoolean("master")).toList());

        InitContext context = InitContextFactory.builder().withDataDir(war.getParent().toString()).build();
        // The latest date comes from the newest folder in the archive under the given data
        // directory. A directory without an archive is expected to give 19700101.
        assertEquals("20250103", WarListDates.getLastListDate(context));
        assertEquals("19700101", WarListDates.getLastListDate(InitContextFactory.builder().withDataDir(product.toString()).build()));
    }

    @Test
    void theDateCursorWalksBackToTheCutoffAndSkipsMonthStarts() throws Exception {
        Path war = ListArchives.write(product,
            "Lists/20250101/Data/listdate.txt", "2025-01-01|\n",
            "Lists/20250102/Data/listdate.txt", "2025-01-02+\n",
            "Lists/20250103/Data/listdate.txt", "2025-01-03+\n");
        List<String> read = new ArrayList<>();
        // The cursor reads from the newest day back to the cutoff, so it returns the third and
        // second days in that order and then a null end marker. The first day is never returned.
        new DateLimitedListCursor(war.toString(), "listdate", LocalDate.of(2025, 1, 2))
            .forEachRemaining(l -> read.add(l == null ? null : l.getValue()));
        assertEquals(Arrays.asList("2025-01-03+", "2025-01-02+", null), read);

        // A missing archive gives an empty iterator rather than an error.
        assertFalse(new TagFileIterable(product.resolve("missing.war")).iterator().hasNext());
        assertFalse(new CsvFileReader(product.resolve("missing.war")).iterator().hasNext());
    }

    @Test
    void theStartInstallsTheShippedArchiveWhereTheReadersLook() throws Exception {
        // Deleting the installed archive makes the server start put the shipped one in place
        // before the no-argument loaders read it.
        Files.deleteIfExists(Paths.get(utilProductPaths.createPluginPath("data"), "data.war"));
        cfsServer.start();

        ProductEntryList categories = new ProductEntryList();
        categories.load();
        JsonEntryList tags = new JsonEntryList();
        tags.reload();
        int tagCount = tags.getConfigs().size();
        // A second reload must replace the tags rather than append to them.
        tags.reload();
        assertEquals(tagCount, tags.getConfigs().size(), "a reload replaces the tags");
        DateEntryList dates = new DateEntryList();
        dates.load();
        assertFalse(categories.getEntries().isEmpty());
        assertFalse(tags.getConfigs().isEmpty());
        assertFalse(dates.getEntries().isEmpty());
    }
}
