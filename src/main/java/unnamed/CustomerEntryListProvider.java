/*
 * Holds manually added list entries, indexed by their domain field, and answers lookups by domain.
 * init hooks clearEntries into the AddableListLoader, so fireClear empties the index. addEntry
 * files each entry under its domain, and lookup gathers the entries stored for every domain part
 * of the input.
 */
package unnamed;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list service that implements the "custom entry" additive list format
 */
public class CustomerEntryListProvider extends AbstractListService {
    private static final String loaderName = "CustomerEntryList";

    /**
     * A list multimap keeps duplicate entries under one domain, and countEntries counts each of
     * them.
     */
    private final ListMultimap<String, ListEntry<?>> entriesByDomain = ArrayListMultimap.create();

    private final AddableListLoader loader;

    public CustomerEntryListProvider(final StatefulService statefulService, final AddableListLoader loader) {
        super(statefulService);
        this.loader = loader;
    }

    @Override
    public ProcessStep getLoader() {
        return loader;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    public void clearEntries() {
        entriesByDomain.clear();
    }

    @Override
    public void clear() {
        clearEntries();

        // Clearing also drops the inherited parent provider reference.
        parentProvider.set(null);
    }

    @Override
    public InitResult init(InitContext initContext) throws Exception {
        loader.setClearListener(this::clearEntries);
        return InitResult.READY_NEED_DATA;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public void addEntry(final ListEntry<?> entry) {
        entriesByDomain.put(entry.getString(EntryField.DOMAIN.key()), entry);
    }

    @Override
    public long countEntries() {
        return entriesByDomain.size();
    }

    @Override
    public boolean isHealthy() {
        return true;
    }

    @Override
    public Collection<ListEntry<?>> lookup(final String input) {
        final Collection<ListEntry<?>> result = new ArrayList<>();
        // The entries for each part are appended in the order in which DomainParser returns the
        // parts.
        final Collection<String> domains = DomainParser.domainParts(input);
        for (String d : domains) {
            result.addAll(getEntriesForDomain(d));
        }

        return result;
    }

    private Collection<ListEntry<?>> getEntriesForDomain(final String domain) {
        // Guava returns an empty view for an unknown domain, so lookup needs no null check.
        return entriesByDomain.get(domain);
    }
}
