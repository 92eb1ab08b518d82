/*
 * Fetches tag configs from the remote URL checker service on every getConfigs call rather than
 * caching them. Each call opens its own client, which try-with-resources closes, and returns a
 * read-only list.
 */
package unnamed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import wc.utils.utilProductPaths;
import unnamed.ErrorReporter.EventSeverity;

public class RemoteTagLoader implements ConfigLoader {
    private static final String loaderName = "RemoteTagService";

    private final String serviceUrl =
            System.getProperty("wc.list.urlcheckerservice.url", "https://list.provider.example/urlchecker");

    @Override
    public List<ListEntry<?>> getConfigs() {
        final String method = "init";

        final List<ListEntry<?>> result = new ArrayList<>();
        try (final UrlCheckerClient client = UrlCheckerClient.builder(serviceUrl, "444")
                .connectTimeout(Duration.ofSeconds(3))
                .requestTimeout(Duration.ofSeconds(15))
                .build()) {
            // Tags are added in the order in which the service returns them.
            client.listTags().stream().forEachOrdered(t -> result.add(new JsonConfigView(new JSONObject(t))));

        } catch (Exception e) {
            // On any failure the list holds whatever tags were added before it, possibly none, and
            // a WARNING is reported; no exception reaches the caller.
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().error(loaderName, method, String.format("ERROR: Unable to load the tags data. %s", e));
            }
            ErrorReporter.getInstance().report(loaderName, EventSeverity.WARNING, String.format("ERROR: Unable to load the tags data. %s", e));
        } finally {
            // This runs on success and failure alike and logs how many tags were loaded.
            if (AppLogger.getInstance().isTraceEnabled()) {
                AppLogger.getInstance().trace(loaderName, method, String.format("Loaded %d tags", result.size()));
            }
        }

        return Collections.unmodifiableList(result);
    }

    @Override
    public void reload() {
        // register has no body in this class, so reload leaves nothing to refresh; each getConfigs
        // call fetches the tags anew.
        register(utilProductPaths.getPluginDirectory(), InitContextFactory.builder().withSerial("444").build());
    }

    @Override
    public void register(String path, InitContext context) {
    }

    @Override
    public void shutdown() {
    }
}
