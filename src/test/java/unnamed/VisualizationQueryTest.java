/*
 * Checks that a VisualizationQuery turns a named template into a search body, filled with its time
 * window, field, subfield, subfield size, interval and date format. The test index must aggregate
 * that body into the expected buckets. Building fails with QueryException for an unknown template
 * name and for the histogram template when no field is set.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static unnamed.MetricTestIndex.doc;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VisualizationQueryTest {

    @Test
    void buildsASearchFromTheTemplate() throws Exception {
        ZonedDateTime day = ZonedDateTime.of(2024, 5, 1, 0, 0, 0, 0, ZoneOffset.UTC);
        // Three hits fall in the first two days of the query window, and one falls nine days
        // later, outside it.
        try (MetricTestIndex index = new MetricTestIndex("b5",
                doc("datetime", day.plusHours(1).toString(), "category", "News", "categorization", "a"),
                doc("datetime", day.plusHours(2).toString(), "category", "News", "categorization", "b"),
                doc("datetime", day.plusDays(1).toString(), "category", "Sports", "categorization", "a"),
                doc("datetime", day.plusDays(9).toString(), "category", "News", "categorization", "a"))) {
            // The window is two days long, so with a one-day interval the histogram yields exactly
            // two buckets. The day-nine hit never counts.
            VisualizationQuery query = new VisualizationQuery("histogram", day, day.plusDays(2));
            query.setField("category");
            query.setSubfield("categorization");
            // A subfield size of 1 keeps a single categorization bucket under News, even though
            // News has two values, a and b, on the first day.
            query.setSubfieldSize(1);
            query.setInterval("1d");
            query.setFormat("yyyy-MM-dd");

            JSONArray days = index.send("POST", "/" + index.name + "/_search", query.buildQuery())
                    .getJSONObject("aggregations").getJSONObject("histogram").getJSONArray("buckets");

            assertEquals(2, days.length());
            JSONObject first = days.getJSONObject(0).getJSONObject("field").getJSONArray("buckets").getJSONObject(0);
            assertEquals("2024-05-01", days.getJSONObject(0).getString("key_as_string"));
            assertEquals("News", first.getString("key"));
            assertEquals(2, first.getInt("doc_count"));
            assertEquals(1, first.getJSONObject("subfield").getJSONArray("buckets").length());

            assertThrows(QueryException.class, () -> new VisualizationQuery("missing", day, day).buildQuery());
            assertThrows(QueryException.class, () -> new VisualizationQuery("histogram", day, day).buildQuery());
        }
    }
}
