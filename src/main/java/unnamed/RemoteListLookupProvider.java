/*
 * Answers list lookups by querying a remote URL checker service instead of holding entries
 * locally. init builds the client with the serial from the init context and subscribes to later
 * serial changes. lookup, countEntries, isHealthy and clear all go through that client, so init
 * has to run first.
 */
package unnamed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

import wc.list.urlchecker.LookupResponse;
import unnamed.ErrorReporter.EventSeverity;

/**
 * An implementation of {@link AbstractListService} that looks up list entries in a separate service
 * (the URLChecker service).
 */
public class RemoteListLookupProvider extends AbstractListService {
    private static final String loaderName = "RemoteListLookupService";

    /**
     * The endpoint comes from the system property wc.list.urlcheckerservice.url and falls back to
     * the built-in default when that property is unset.
     */
    private final String serviceUrl =
            System.getProperty("wc.list.urlcheckerservice.url", "https://list.provider.example/urlchecker");

    private UrlCheckerClient client;

    public RemoteListLookupProvider(final StatefulService statefulService) {
        super(statefulService);
    }

    private void forwardSerial(final RunMode runMode, final String serial) {
        // Serial changes reach the client only in SERIAL run mode; in other modes the client keeps
        // the serial it was given at init.
        if (runMode == RunMode.SERIAL) {
            client.setSerial(serial);
        }
    }

    @Override
    public InitResult init(InitContext initContext) throws Exception {
        client = UrlCheckerClient.builder(serviceUrl, initContext.getSerial())
                .connectTimeout(Duration.ofSeconds(3))
                .requestTimeout(Duration.ofSeconds(15))
                .build();

        //capture future changes to the serial
        initContext.addSerialListener(this::forwardSerial);

        return InitResult.READY;
    }

    @Override
    public void clear() {
        client.close();
    }

    /**
     * Entries live in the remote service, so any entry added here is discarded.
     */
    @Override
    public void addEntry(final ListEntry<?> ignored) {
        //noop
    }

    @Override
    public long countEntries() {
        try {
            return client.countEntries();
        } catch (Exception e) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().error(loaderName, "count", String.format("ERROR: Unable to get list count. %s", e));
            }
        }
        // A result of -1 tells callers that the count could not be fetched.
        return -1L;
    }

    @Override
    public boolean isHealthy() {
        return client.isHealthy();
    }

    @Override
    public Collection<ListEntry<?>> lookup(String searchTerm) {
        final String method = "lookup";

        final Collection<ListEntry<?>> result = new ArrayList<>();

        // Any failure, including a malformed match document, ends the lookup with only the matches
        // already converted, possibly none. The failure is always reported to the ErrorReporter,
        // while the detailed log needs debug mode.
        try {
            final LookupResponse response = client.lookup(searchTerm);
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(loaderName, method, String.format("Looking up %s, returned %s", searchTerm, response));
            }
            // Each match's document string is parsed as JSON and wrapped as a list entry.
            response.getMatches().forEach(e -> result.add(new JsonConfigView(new JSONObject(e.getDoc()))));

        } catch (Exception e) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().error(loaderName, method, String.format("ERROR: Uncaught error looking up %s in database %s.", searchTerm, e));
                AppLogger.getInstance().logException(loaderName, method, e);
            }
            ErrorReporter.getInstance().report("System", EventSeverity.ERROR, String.format("ERROR: Uncaught error looking up %s in database %s.", searchTerm, e));
        }

        return result;
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
