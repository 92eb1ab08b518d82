/*
 * Base of the list sources looked up by domain; their lifecycle state lives in a StatefulService.
 * start() runs init() and then either hands the service to its loader or sets the final state at
 * once. The loader pushes documents, errors and completion back into this class. Subclasses store
 * entries in addEntry and answer lookup, and the other members are defaults they may override.
 */
package unnamed;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import unnamed.ProcessStep.Flow;
import unnamed.StatefulService.State;

/**
 * A source of list entries looked up by domain. start() runs init(); a service that then needs
 * data and has a loader is filled by it: each document the loader resolves is a JSON entry
 * passed to addEntry, each failure goes to the service's errors, and complete() marks the
 * service ready. The state is kept in the StatefulService given.
 */
public abstract class AbstractListService {

    /**
     * The keys of an entry's fields.
     */
    public enum EntryField {
        DOMAIN("domain"), PATH("path"), QUERY("query"), CATEGORYINDEX("catindex"), TAGINDEX("tagindex"), MATCHTYPE("type"),
        DATE("date");

        private final String key;

        EntryField(final String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    private final StatefulService service;
    /**
     * The service consulted after this one, if any.
     */
    protected final AtomicReference<AbstractListService> parentProvider = new AtomicReference<>(null);

    protected AbstractListService(final StatefulService service) {
        this.service = service;
    }

    public InitResult start(final InitContext context) throws Exception {
        final InitResult result = init(context);
        final ProcessStep loader = getLoader();
        // Only READY_NEED_DATA with a loader goes to LOADING, and the state then becomes READY
        // only through complete(). READY_NEED_DATA without a loader counts as READY here, and
        // ERROR gives State.ERROR.
        if (result == InitResult.READY_NEED_DATA && loader != null) {
            service.setState(State.LOADING);
            // Both callbacks always return CONTINUE, so neither a document nor an error asks the
            // loader to stop; the document's key is ignored.
            loader.run(null, this::addDocument, this::addError, this::complete);
        } else {
            service.setState(result == InitResult.ERROR ? State.ERROR : State.READY);
        }
        return result;
    }

    /**
     * Prepares the service; this one needs nothing prepared.
     */
    public InitResult init(final InitContext context) throws Exception {
        return InitResult.READY;
    }

    private Flow addDocument(final String key, final String document) {
        // The document text must be a JSON object; otherwise the JSONObject constructor throws
        // JSONException before addEntry is called.
        addEntry(new JsonConfigView(new JSONObject(document)));
        return Flow.CONTINUE;
    }

    private Flow addError(final Throwable t) {
        service.addError(t);
        return Flow.CONTINUE;
    }

    public abstract void addEntry(ListEntry<?> entry);

    /**
     * Called once all entries are added.
     */
    public void complete() {
        service.setState(State.READY);
    }

    public abstract Collection<ListEntry<?>> lookup(String domain);

    /**
     * @return the loader that fills the service, or null when entries are added directly
     */
    public ProcessStep getLoader() {
        return null;
    }

    /**
     * @return the number of entries, or -1 when it is not known
     */
    public long count() {
        // Delegates, so a subclass may override either count or countEntries; if it overrides
        // neither, -1 means unknown.
        return countEntries();
    }

    public long countEntries() {
        return -1L;
    }

    public boolean isReady() {
        // False while LOADING or in ERROR, and also in READY when a subclass reports itself
        // unhealthy.
        return service.getState() == State.READY && isHealthy();
    }

    public boolean isHealthy() {
        return true;
    }

    /**
     * Drops the service's data.
     */
    public void reset() {
        // Delegates to clear(), which does nothing here, so reset has no effect until a subclass
        // overrides one of them.
        clear();
    }

    public void clear() {
    }

    /**
     * Deletes the files the service keeps in the context's directory; this one keeps none.
     */
    public void deleteDb(final InitContext context) {
    }

    /**
     * @return how many threads may add entries at once
     */
    public int threadCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @return whether look-up results may be cached
     */
    public boolean isCacheable() {
        return true;
    }

    public int getPriority() {
        return 0;
    }
}
