/*
 * Turns pushed text lines into tag entries that carry a name, an id and a category id, and serves
 * them after a parent loader's configs. register gives the line parser to the AddableListLoader,
 * which calls it once for each added document. Tags whose id the parent already lists are skipped.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import unnamed.ProcessStep.Flow;

public class CustomerTagLoader implements ConfigLoader {
    private static final String loaderName = "CustomerEntryTags";

    private final AddableListLoader loader;
    private final List<ListEntry<?>> entries = new ArrayList<>();
    private final AtomicReference<ConfigLoader> parentProvider = new AtomicReference<>(null);

    public CustomerTagLoader(final AddableListLoader loader) {
        this.loader = loader;
    }

    @Override
    public List<ListEntry<?>> getConfigs() {
        // Parent configs come first, then the local ones, in a new list on each call.
        final List<ListEntry<?>> result = new ArrayList<>();

        final ConfigLoader parent = parentProvider.get();
        if (parent != null) {
            result.addAll(parent.getConfigs());
        }

        result.addAll(entries);

        return result;
    }

    @Override
    public void reload() {
        register("", null);
    }

    @Override
    public void register(final String unused, final InitContext initContext) {
        // This replaces whatever resolver, error handler and clear listener the loader held, so
        // the loader feeds only the provider that registered last.
        loader.run(null, this::parseTagLine,
                this::handleError, this::onLoadComplete);
        loader.setClearListener(this::clearEntries);
    }

    private Flow parseTagLine(final String unused, final String contents) {
        if (contents.isEmpty()) {
            return Flow.CONTINUE;
        }

        // For "Chat",301,12 the last quote is at index 5 and rest is 301,12, so the entry gets the
        // name Chat, id 301 and categoryid 12.
        final int lastQuote = contents.lastIndexOf('"');
        final String rest = contents.substring(lastQuote + 2);

        final String[] parts = rest.split("\\,");
        if (parts.length != 2) {
            //only handling 2-part lines
            return Flow.CONTINUE;
        }

        // Unlike category indexes, tag ids have no range limit. A parse failure goes through the
        // loader to handleError, and the line is dropped.
        final int appIndex = Integer.parseInt(parts[0]);
        final Optional<ListEntry<?>> existingTag = parentProvider.get().getConfigs().stream()
                .filter(props -> props.getInt("id") == appIndex)
                .findFirst();

        if (existingTag.isPresent()) {
            //skip tags the parent provider already has
            return Flow.CONTINUE;
        }

        //create entry
        final JSONObject props = new JSONObject();
        props.put("name", contents.substring(1, lastQuote));
        props.put("id", appIndex);
        props.put("categoryid", Integer.parseInt(parts[1]));

        props.put("listtype", 2);

        // Entries build up across documents until clearEntries runs, either through fireClear or
        // through shutdown.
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

    public void setParentProvider(final ConfigLoader parentProvider) {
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
