/*
 * Loads entries from data/data.war under a product directory through TagFileIterable. Each line's
 * value is a JSON array, and each object in it becomes one JsonConfigView. register appends to the
 * held list, reload clears the list first and reads the plugin directory, and getConfigs exposes a
 * read-only view.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import wc.utils.utilProductPaths;

public class JsonEntryList implements ConfigLoader {
  private final List<ListEntry<?>> entries;

  public JsonEntryList() {
    entries = new ArrayList<>();
  }

  @Override
  public List<ListEntry<?>> getConfigs() {
    return Collections.unmodifiableList(entries);
  }

  @Override
  public void reload() {
    entries.clear();
    register(utilProductPaths.getPluginDirectory(), null);
  }

  @Override
  public void register(final String productDir, final InitContext ctx) {
    final Iterable<MetricLine> lines = new TagFileIterable(Paths.get(productDir, "data", "data.war"));
    for (final MetricLine l: lines) {
      // They are for some reason packaged as an array of JSON objects
      final JSONArray entryList = new JSONArray(l.getValue());
      for (int i = 0; i < entryList.length(); i++) {
        entries.add(new JsonConfigView(entryList.getJSONObject(i)));
      }
    }
  }

  @Override
  public void shutdown() {
    entries.clear();
  }
}
