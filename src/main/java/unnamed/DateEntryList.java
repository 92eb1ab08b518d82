/*
 * Reads dated lines from data/data.war under a product directory through DateWarReader and turns
 * each one into a JSON entry holding its date and a master flag. load builds a fresh list and puts
 * it in the field only after the loop ends, so getEntries returns a read-only view of the last
 * list that was fully built.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import wc.utils.utilProductPaths;

public class DateEntryList implements DateEntrySource {
  private List<ListEntry<?>> entries;

  public DateEntryList() {
    entries = new ArrayList<>();
  }

  @Override
  public List<ListEntry<?>> getEntries() {
    return Collections.unmodifiableList(entries);
  }

  @Override
  public void load() {
    load(utilProductPaths.getPluginDirectory());
  }

  @Override
  public void load(final String productDir) {
    final Iterable<MetricLine> metricLines = new DateWarReader(Paths.get(productDir, "data", "data.war"));
    List<ListEntry<?>> newEntries = new ArrayList<>();
    int skip = 0;

    for (final MetricLine l: metricLines) {
      final String line = l.getValue();
      // A 9-character line is not an entry. It switches the master test from byte 10 to byte 0 for
      // every later line in this load.
      if (line.length() == 9) {
        skip = 1;
        continue;
      }
      JSONObject entry = new JSONObject();
      entry.put("listdate", l.getKey());
      // Master is true when the tested byte is '|': byte 10 before any 9-character line is seen,
      // byte 0 after. Before that switch, a line shorter than 11 bytes throws
      // ArrayIndexOutOfBoundsException.
      entry.put("master", line.getBytes()[skip != 0 ? 0 : 10] == '|');
      newEntries.add(new JsonConfigView(entry));
    }

    // Swap over lists when it's fully compiled
    entries = newEntries;
  }

  @Override
  public void clear() {
    entries.clear();
  }
}
