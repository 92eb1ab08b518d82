/*
 * Checks the customer lists that accept documents at run time. Entries added through a loader are
 * served by lookup. Categories and tags added to a product list are merged with that list's own
 * entries. Documents are skipped when they repeat an id the list already has, and when an id is
 * out of range. Bad documents are recorded as errors, and a clear leaves only the product list's
 * entries.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.StatefulService.State;

class CustomerListsTest {

    @TempDir
    Path product;

    @Test
    void customerEntriesAndCategoriesAddedAtRunTimeAreServed() throws Exception {
        AddableListLoader entryLoader = new AddableListLoader();
        ErrorStatusHolder status = new ErrorStatusHolder();
        CustomerEntryListProvider entries = new CustomerEntryListProvider(status, entryLoader);
        // A fresh provider reports that it is ready but needs data, and its status holder shows
        // READY.
        assertEquals(InitResult.READY_NEED_DATA, entries.start(InitContextFactory.builder().build()));
        assertEquals(State.READY, status.getState());
        entryLoader.addDocument("{\"domain\":\"example.com\",\"catindex\":1001}");
        assertEquals(List.of(1001), entries.lookup("http://www.example.com/a").stream().map(e -> e.getInt("catindex")).toList());

        // The product list holds one category, News, with id 2. The names helper shows it as
        // "News:1".
        ListArchives.write(product, "Lists/20250101/Data/categories.csv", "News,2,1,0,false,false,false,true,false\n");
        ProductEntryList list = new ProductEntryList();
        list.load(product.toString());
        AddableListLoader categoryLoader = new AddableListLoader();
        CustomerCategoryLoader categories = new CustomerCategoryLoader(categoryLoader);
        categories.setParentProvider(list);
        categories.reload();
        // The added category follows News in the list, and its second number shows up as both its
        // classification and its listtype, 2.
        categoryLoader.addDocument("\"My Sites\",1001,2,true");
        assertEquals(List.of("News:1", "My Sites:2"), names(categories.getEntries()));
        assertEquals(2, categories.getEntries().get(1).getInt("listtype"));

        AddableListLoader noParentLoader = new AddableListLoader();
        CustomerCategoryLoader noParent = new CustomerCategoryLoader(noParentLoader);
        noParent.reload();
        noParentLoader.addDocument("\"Intranet\",1002,1,false");
        // A loader with no parent provider still accepts documents and lists only its own.
        assertEquals(List.of("Intranet:1"), names(noParent.getEntries()), "a loader with no parent list yet");
    }

    @Test
    void documentsTheListAlreadyHasOrOutOfRangeAreSkippedAndBadOnesCollected() throws Exception {
        ListArchives.write(product,
            "Lists/20250101/Data/categories.csv", "News,2,1,0,false,false,false,true,false\n",
            "Lists/20250101/Data/tags.json", "[{\"name\":\"Chat\",\"id\":7,\"categoryid\":2}]");
        ProductEntryList list = new ProductEntryList();
        list.load(product.toString());
        AddableListLoader categoryLoader = new AddableListLoader();
        CustomerCategoryLoader categories = new CustomerCategoryLoader(categoryLoader);
        categories.setParentProvider(list);
        categories.reload();
        // Id 2 repeats News and id 58 is out of range, so both are skipped. Id 59 is kept. "x" is
        // not a number, so that document is skipped too.
        for (String line : List.of("\"Again\",2,2,true", "\"Low\",58,2,true", "\"Mine\",59,3,false", "\"Bad\",x,1,true")) {
            categoryLoader.addDocument(line);
        }
        assertEquals(List.of("News:1", "Mine:3"), names(categories.getEntries()));

        JsonEntryList tagList = new JsonEntryList();
        tagList.register(product.toString(), null);
        AddableListLoader tagLoader = new AddableListLoader();
        CustomerTagLoader tags = new CustomerTagLoader(tagLoader);
        tags.setParentProvider(tagList);
        tags.reload();
        // Tag 7 already exists as "Chat", so "Chat again" is skipped. Tag 8 is new.
        tagLoader.addDocument("\"Chat again\",7,2");
        tagLoader.addDocument("\"Games\",8,5");
        assertEquals(List.of("Chat", "Games"), tags.getConfigs().stream().map(t -> t.getString("name")).toList());
        tagLoader.fireClear();
        // Clearing the loader removes "Games" and leaves the one tag from the archive.
        assertEquals(1, tags.getConfigs().size());

        AddableListLoader entryLoader = new AddableListLoader();
        ErrorStatusHolder status = new ErrorStatusHolder();
        CustomerEntryListProvider entries = new CustomerEntryListProvider(status, entryLoader);
        entries.start(InitContextFactory.builder().build());
        entryLoader.addDocument("not json");
        entryLoader.addDocument("{\"domain\":\"example.com\"}");
        // Of the two bad documents, exactly one records an error in the status holder.
        assertEquals(1, status.getErrors().size());
        entryLoader.fireClear();
        assertEquals(0, entries.countEntries());
    }

    private static List<String> names(List<ListEntry<?>> categories) {
        return categories.stream().map(c -> c.getString("name") + ":" + c.getInt("classification")).toList();
    }
}
