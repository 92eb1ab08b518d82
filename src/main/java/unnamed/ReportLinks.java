/*
 * Collects file links by group name and id, and renders them as a JSON array of groups, each
 * holding id groups with name and file entries. Group names and ids are compared ignoring case,
 * and links under one id are compared by link name only, ignoring case. Iteration, and so the JSON
 * order, is therefore case-insensitive alphabetical at every level. A link whose name matches one
 * already stored under the same group and id is not added, even if its file differs.
 */
package unnamed;

import com.google.common.collect.TreeMultimap;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLinks {

   private static String TYPE_NAME = "ReportLinks";

   private TreeMap<String, TreeMultimap<String, AbstractMap.SimpleEntry<String, String>>> groups;

   /**
    * TreeMultimap treats values that compare equal as duplicates. Because the value comparator
    * looks only at the entry key (the link name), two links with the same name under one id
    * collapse to the first one.
    */
   private TreeMultimap<String, AbstractMap.SimpleEntry<String, String>> newLinkMultimap() {
      return TreeMultimap.<String, AbstractMap.SimpleEntry<String, String>>create(new Comparator<String>() {

         @Override
         public int compare(final String str1, final String str2) {
            return str1.compareToIgnoreCase(str2);
         }

      }, new Comparator<AbstractMap.SimpleEntry<String, String>>() {

         @Override
         public int compare(final AbstractMap.SimpleEntry<String, String> e1, final AbstractMap.SimpleEntry<String, String> e2) {
            return e1.getKey().compareToIgnoreCase(e2.getKey());
         }

      });
   }

   public ReportLinks() {
      // Group keys are compared ignoring case, so "Sales" and "sales" share one group, and the
      // spelling stored first stays as the key.
      this.groups = new TreeMap<String, TreeMultimap<String, AbstractMap.SimpleEntry<String, String>>>(new Comparator<String>() {

         @Override
         public int compare(final String str1, final String str2) {
            return str1.compareToIgnoreCase(str2);
         }

      });
   }

   /**
    * Example: addLink("A", "x", "Report", "r1.html") followed by addLink("a", "X", "report",
    * "r2.html") lands in the same group and id with an equal name, so only r1.html is kept.
    */
   public void addLink(final String group, final String id, final String name, final String file) {
      TreeMultimap<String, AbstractMap.SimpleEntry<String, String>> ids = this.groups.get(group);

      if (ids == null) {
         ids = this.newLinkMultimap();
         this.groups.put(group, ids);
      }

      ids.put(id, new AbstractMap.SimpleEntry<String, String>(name, file));
   }

   public JSONArray toJson() throws JSONException {
      JSONArray result = new JSONArray();

      for (Map.Entry<String, TreeMultimap<String, AbstractMap.SimpleEntry<String, String>>> entry : this.groups.entrySet()) {
         JSONObject group = new JSONObject();

         group.put("name", entry.getKey());
         // display is false only for a group whose name is the empty string.
         group.put("display", !entry.getKey().isEmpty());

         JSONArray idGroups = new JSONArray();

         // asMap lists ids in case-insensitive order, and each id's links in case-insensitive name
         // order.
         for (Map.Entry<String, Collection<AbstractMap.SimpleEntry<String, String>>> ids : entry.getValue().asMap().entrySet()) {
            JSONObject idGroup = new JSONObject();

            idGroup.put("name", ids.getKey());

            JSONArray idEntries = new JSONArray();

            for (AbstractMap.SimpleEntry<String, String> idEntry : ids.getValue()) {
               JSONObject idSet = new JSONObject();

               idSet.put("name", idEntry.getKey());
               idSet.put("file", idEntry.getValue());

               idEntries.put(idSet);
            }

            idGroup.put("ids", idEntries);

            idGroups.put(idGroup);
         }

         group.put("groups", idGroups);

         result.put(group);
      }

      return result;
   }

}
