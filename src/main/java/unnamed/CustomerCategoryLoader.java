/*
 * Builds extra category entries from pushed text lines and merges them with a parent provider's
 * entries. load registers a line parser with the AddableListLoader, which feeds each added
 * document to it. Lines are skipped when the parent already has the category or when its index
 * falls outside the accepted ranges. getEntries returns the parent's entries followed by the
 * locally parsed ones.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import unnamed.ProcessStep.Flow;

public class CustomerCategoryLoader implements EntryProvider {
    private static final String loaderName = "CustomerEntryCategories";

    private final AddableListLoader loader;
    private final List<ListEntry<?>> entries = new ArrayList<>();
    private final AtomicReference<EntryProvider> parentProvider = new AtomicReference<>(null);

    public CustomerCategoryLoader(final AddableListLoader loader) {
        this.loader = loader;
    }

    @Override
    public List<ListEntry<?>> getEntries() {
        // A fresh list is built on each call, so callers can change it without touching the stored
        // entries.
        final List<ListEntry<?>> result = new ArrayList<>();

        final EntryProvider parent = parentProvider.get();
        if (parent != null) {
            result.addAll(parent.getEntries());
        }

        result.addAll(entries);
        return result;
    }

    @Override
    public void reload() {
        load("");
    }

    @Override
    public void load(final String unused) {
        // run stores these callbacks and invokes onLoadComplete at once. Parsing happens later,
        // once for each document passed to addDocument.
        loader.run(null, this::parseCategoryLine,
                this::handleError, this::onLoadComplete);
        loader.setClearListener(this::clearEntries);
    }

    private Flow parseCategoryLine(final String unused, final String contents) {
        if (contents.isEmpty()) {
            return Flow.CONTINUE;
        }

        // Expects a quoted name followed by comma-separated fields. For "News",1001,4,true the
        // closing quote is at index 5, so rest starts at index 7 and is 1001,4,true.
        final int lastQuote = contents.lastIndexOf('"');
        final String rest = contents.substring(lastQuote + 2);

        final String[] parts = rest.split("\\,");
        if (parts.length != 3) {
            //only handling 3-part lines
            return Flow.CONTINUE;
        }

        // A non-numeric field throws here. AddableListLoader catches the exception and passes it
        // to handleError, which ignores it, so the line is dropped.
        final int catIndex = Integer.parseInt(parts[0]);
        final EntryProvider parent = parentProvider.get();
        final Optional<ListEntry<?>> existingCategory = parent == null ? Optional.empty() : parent.getEntries().stream()
                .filter(props -> props.getInt("catindex") == catIndex)
                .findFirst();

        if (existingCategory.isPresent()) {
            //skip categories the parent provider already has
            return Flow.CONTINUE;
        }

        // only categories of 1000 and up, or 59 to 70, are accepted
        if (!(catIndex >= 1000 || (catIndex >= 59 && catIndex <= 70))) {
            // For example, 65 and 1001 pass the check, while 58 and 999 return early here.
            return Flow.CONTINUE;
        }

        //create entry
        final JSONObject props = new JSONObject();
        // The name is the text between the first character and the last quote, which is News in
        // the example above.
        props.put("name", contents.substring(1, lastQuote));
        props.put("catindex", catIndex);
        props.put("classification", Integer.parseInt(parts[1]));

        props.put("defaultthreshold", 0);
        props.put("defaultblocked", Boolean.FALSE);
        props.put("displayeval", Boolean.FALSE);
        props.put("legalliability", Boolean.FALSE);
        props.put("visit", Boolean.valueOf(parts[2]));
        props.put("auditable", Boolean.FALSE);

        props.put("listtype", 2);

        entries.add(new JsonConfigView(props));

        return Flow.CONTINUE;
    }

    private Flow handleError(final Throwable t) {
        return Flow.CONTINUE;
    }

    private void onLoadComplete() {
    }

    public void clearEntries() {
        entries.clear();
    }

    public void setParentProvider(final EntryProvider parentProvider) {
        this.parentProvider.set(parentProvider);
    }

    public void clearParentProvider() {
        this.parentProvider.set(null);
    }

    @Override
    public void shutdown() {
        clearEntries();
        clearParentProvider();
    }
}
