/*
 * Reads comma-separated category lines from data/data.war through CsvFileReader and turns each
 * nine-field line into a JSON entry with typed fields and listtype 1. load appends to the held
 * list without clearing it, so clear must run first to avoid duplicates; getEntries returns a
 * read-only view.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import wc.utils.utilProductPaths;

public class ProductEntryList implements EntryProvider {
  private final List<ListEntry<?>> entries;

  public ProductEntryList() {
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
    final Iterable<MetricLine> lines = new CsvFileReader(Paths.get(productDir, "data", "data.war"));

    for (final MetricLine l: lines) {
      final String cat = l.getValue();
      String[] split = cat.split(",");
      // Lines with any other field count are skipped; e.g. a name containing a comma gives ten
      // fields, so the line is dropped.
      if (split.length != 9) {
        continue;
      }
      JSONObject entry = new JSONObject();
      entry.put("name", split[0]);
      // Fields 1 to 3 must be integers. A non-numeric value throws NumberFormatException out of
      // load, and the entries added so far stay in place.
      entry.put("catindex", Integer.parseInt(split[1]));
      entry.put("classification", Integer.parseInt(split[2]));
      entry.put("defaultthreshold", Integer.parseInt(split[3]));
      // Boolean.valueOf gives true only for "true" in any letter case; anything else, such as 1 or
      // yes, becomes false.
      entry.put("defaultblocked", Boolean.valueOf(split[4]));
      entry.put("displayeval", Boolean.valueOf(split[5]));
      entry.put("legalliability", Boolean.valueOf(split[6]));
      entry.put("visit", Boolean.valueOf(split[7]));
      entry.put("auditable", Boolean.valueOf(split[8]));
      entry.put("listtype", 1);
      entries.add(new JsonConfigView(entry));
    }
  }

  @Override
  public void clear() {
    entries.clear();
  }
}
