/*
 * Builds and runs a terms-aggregation search on the metric index of one product or log source. The
 * chained setters fix the bucket limit, the time range and the handling of documents without the
 * field. getBody and getPath turn these settings into the request. call runs it through a
 * MetricQueryRunner and reads each bucket's key and count into Entry objects, kept in the order
 * the server returns them.
 */
package unnamed;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The distinct values of a field in the metric index of a product or log source (a terms
 * aggregation over a time range), with their document counts, most frequent first.
 */
public class DistinctValuesQuery implements MetricQuery {

    /**
     * One distinct value and the number of documents that hold it.
     */
    public static final class Entry {
        private final String value;
        private final long count;

        private Entry(String value, long count) {
            this.value = value;
            this.count = count;
        }

        public String getValue() {
            return value;
        }

        public long getCount() {
            return count;
        }
    }

    private final String group;
    private final String field;
    /**
     * Becomes the aggregation's size, the most buckets returned; it is 10 unless setLimit changes
     * it.
     */
    private int limit = 10;
    private ZonedDateTime start;
    private ZonedDateTime stop;
    private boolean includeEmpty;

    /**
     * @param group the product's serial number or the log source's id ("" for the server's own)
     */
    public DistinctValuesQuery(String group, String field) {
        this.group = group;
        this.field = field;
    }

    public DistinctValuesQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Both bounds are inclusive; setRange must be called before getBody or call, which read them.
     */
    public DistinctValuesQuery setRange(ZonedDateTime start, ZonedDateTime stop) {
        this.start = start;
        this.stop = stop;
        return this;
    }

    /**
     * @param includeEmpty true: documents without the field count as the value ""
     */
    public DistinctValuesQuery setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
        return this;
    }

    public Collection<Entry> call() throws Exception {
        // The response's aggregations.values.buckets array holds one object per value with key and
        // doc_count; key is read with toString because a numeric field gives a number.
        JSONArray buckets = new JSONObject(new MetricQueryRunner(MetricServerConfig.getMetricServerConfig(group)).execute(this))
                .getJSONObject("aggregations").getJSONObject("values").getJSONArray("buckets");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < buckets.length(); i++) {
            entries.add(new Entry(buckets.getJSONObject(i).get("key").toString(), buckets.getJSONObject(i).getLong("doc_count")));
        }
        return entries;
    }

    @Override
    public String getBody() {
        JSONObject terms = new JSONObject().put("field", field).put("size", limit);
        if (includeEmpty) {
            terms.put("missing", "");
        }
        JSONObject range = new JSONObject().put("gte", start.toInstant().toString()).put("lte", stop.toInstant().toString());
        // A size of 0 returns no hits, only the aggregation; the range filters on the datetime
        // field, with both bounds written as UTC instants.
        return new JSONObject().put("size", 0)
                .put("query", new JSONObject().put("range", new JSONObject().put("datetime", range)))
                .put("aggs", new JSONObject().put("values", new JSONObject().put("terms", terms))).toString();
    }

    @Override
    public String getPath() {
        // ignore_unavailable makes the search answer instead of failing when the index is missing.
        return MetricServerConfig.getMetricServerConfig(group).get().getIndex() + "_search?ignore_unavailable=true";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
