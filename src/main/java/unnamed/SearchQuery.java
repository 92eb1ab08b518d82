/*
 * Callers chain the setters and then call(). call() looks up the metric server for objectName and
 * builds a filter from MetricQueryBuilder (the excludes and an optional date range). It adds an
 * optional term or wildcard match on the field and sends a search that returns no hits, only a
 * terms aggregation over the field. The aggregation's bucket keys become the entries. Each call
 * opens and closes its own client.
 */
package unnamed;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

/**
 * The most frequent values of a field in the metric index of a customer or log source ("" for the
 * server's own), that match the query (a value, or a pattern with '*' when not exact), in a date
 * range, leaving out the excluded values.
 */
public class SearchQuery implements Callable<List<SearchQuery.Entry>> {

    /**
     * Names the aggregation both where it is built and where it is read back, so the two must
     * match.
     */
    private static final String VALUES = "values";

    private final String objectName;
    private final String field;
    /**
     * Becomes the aggregation's size, the most buckets returned.
     */
    private int limit = 10;
    private ZonedDateTime from;
    private ZonedDateTime to;
    /**
     * True sends a term query that must equal the query; false sends a wildcard query, so "goo*"
     * matches "google".
     */
    private boolean exact = true;
    private String query;
    /**
     * Starts empty so call() works without setExcludes; it must not be set to null, since call()
     * calls toArray on it.
     */
    private Set<String> excludes = Set.of();

    public SearchQuery(String objectName, String field) {
        this.objectName = objectName;
        this.field = field;
    }

    public SearchQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The date filter applies only when both ends are non-null.
     */
    public SearchQuery setRange(ZonedDateTime from, ZonedDateTime to) {
        this.from = from;
        this.to = to;
        return this;
    }

    public SearchQuery setExact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public SearchQuery setQuery(String query) {
        this.query = query;
        return this;
    }

    public SearchQuery setExcludes(Set<String> excludes) {
        this.excludes = excludes;
        return this;
    }

    /**
     * @return the values, most frequent first
     */
    @Override
    public List<Entry> call() throws IOException {
        // Throws NoSuchElementException when objectName has no metric server configuration.
        MetricServerConfiguration server = MetricServerConfig.getMetricServerConfig(objectName).get();
        MetricQueryBuilder filter = new MetricQueryBuilder().addTermsFilter(field, false, excludes.toArray(new String[0]));
        if (from != null && to != null) {
            filter.addDateRangeFilter(from, to);
        }
        // Filter context only, so nothing is scored; the search only needs the aggregation, not
        // relevance.
        BoolQueryBuilder match = QueryBuilders.boolQuery().filter(filter.build());
        if (query != null) {
            match.filter(exact ? QueryBuilders.termQuery(field, query) : QueryBuilders.wildcardQuery(field, query));
        }
        // LENIENT_EXPAND_OPEN ignores a missing index instead of failing and expands wildcards to
        // open indices only. size(0) returns no hits, only the aggregation.
        SearchRequest request = new SearchRequest(ImportDeleteJob.indexOf(server)).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(new SearchSourceBuilder().size(0).query(match).aggregation(AggregationBuilders.terms(VALUES).field(field).size(limit)));
        List<Entry> entries = new ArrayList<>();
        // try-with-resources closes the client even when the search throws.
        try (ReportClient client = ReportClient.builder().addMasterMetric(server.getServer(), server.getPort(), "http").build()) {
            client.performSearch(request, response -> {
                // Without aggregations in the response (for example when no index matched), the
                // list stays empty.
                if (response.getAggregations() != null) {
                    // Terms buckets come ordered by document count, highest first, which gives the
                    // list its most-frequent-first order.
                    response.getAggregations().<Terms>get(VALUES).getBuckets().forEach(b -> entries.add(new Entry(b.getKeyAsString())));
                }
            });
        }
        return entries;
    }

    public static final class Entry {

        private final String value;

        Entry(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
