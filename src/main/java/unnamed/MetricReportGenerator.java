/*
 * Builds one terms aggregation on the report's group field, adding a sum sub-aggregation for each
 * summed column. It runs the aggregation against the context's index, then streams the buckets out
 * as HTML rows. Column positions tie the two halves together: the column at index i reads the
 * sub-aggregation named "c"+i that query() built for it. The header, the cells and the sort all
 * follow the order of report.columns().
 */
package unnamed;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

import wc.reporter.reports.Report;

/**
 * Runs a report of the repository on the metric server and writes it as an HTML table: one row a
 * value of the report's group field, sorted by the first figure column, each cell shown by its
 * column's formatter.
 */
public class MetricReportGenerator implements ReportGenerator {

    private static final String ROWS = "rows";

    /**
     * @throws NoSuchElementException when the repository holds no report of the options' title
     * @throws WriterOutput.OutputException when the metric server cannot be queried
     */
    @Override
    public void generate(final WriterOutput output, final ReportQueryOptions options, final ReportSession reportSession,
            final QueryContext ctx) {
        // Throws before anything is written to the output, so a missing report produces no partial
        // page.
        final Report report = ReportRepository.getInstance().getReportRefreshing(options.getReportTitle(), true)
                .orElseThrow(() -> new NoSuchElementException("Report not found: " + options.getReportTitle()));
        final FormatterRegistry formatters = new FormatterRegistry();
        formatters.configure(options, reportSession.getConstants(), reportSession.getLocale(), reportSession.getConfig(),
                Function.identity(), Function.identity());

        // Escaped once and used for both the page title and the heading.
        final String title = ReportUtilities.escape(report.titleGet().labelGet());
        output.accept("<html><head><meta charset=\"UTF-8\"/><title>" + title + "</title><style>"
                + "table{border-collapse:collapse;}th,td{border:1px solid #999;padding:2px 6px;}"
                + "</style></head><body><h1>" + title + "</h1><table><tr>");
        report.columns().forEach(column -> output.accept("<th>" + ReportUtilities.escape(column.heading()) + "</th>"));
        output.accept("</tr>");
        // query() has finished, and closed its client, before the first row is written.
        for (Terms.Bucket row : query(report, options, ctx)) {
            output.accept("<tr>");
            for (int i = 0; i < report.columns().size(); i++) {
                final Report.Column column = report.columns().get(i);
                // A key column shows the bucket key, a count column shows the document count, and
                // any other column shows its sum. Such a column needs a sum field, since its cell
                // reads aggregation "c"+i. Sums print with no trailing zeros or exponent: 12.50
                // gives "12.5", 3.0 gives "3" and 1.0E7 gives "10000000".
                final String value = column.isKey() ? row.getKeyAsString()
                        : column.isCount() ? Long.toString(row.getDocCount())
                        : BigDecimal.valueOf(((Sum) row.getAggregations().get("c" + i)).getValue()).stripTrailingZeros().toPlainString();
                // The formatter receives the plain string, so any number styling is its job.
                output.accept("<td>" + formatters.apply(column.formatter()).apply(value) + "</td>");
            }
            output.accept("</tr>");
        }
        output.accept("</table></body></html>");
    }

    /**
     * @return the rows; none when no index matches
     */
    private List<? extends Terms.Bucket> query(final Report report, final ReportQueryOptions options, final QueryContext ctx) {
        // report.rows() caps the buckets returned, so only the top rows by the chosen order
        // appear.
        final TermsAggregationBuilder rows = AggregationBuilders.terms(ROWS).field(report.groupField()).size(report.rows());
        BucketOrder order = null;
        for (int i = 0; i < report.columns().size(); i++) {
            final Report.Column column = report.columns().get(i);
            if (column.sumField() != null) {
                rows.subAggregation(AggregationBuilders.sum("c" + i).field(column.sumField()));
            }
            // The first non-key column sets the sort, descending. For columns [key, count, sum],
            // rows go by count; for [key, sum], they go by the sum "c1".
            if (order == null && !column.isKey()) {
                order = column.isCount() ? BucketOrder.count(false) : BucketOrder.aggregation("c" + i, false);
            }
        }
        // With only key columns, the loop sets no order and rows fall back to descending count.
        rows.order(order == null ? BucketOrder.count(false) : order);

        final MetricQueryBuilder filter = new MetricQueryBuilder();
        // Both bounds are needed. If either is missing, the query covers all dates.
        if (options.getFrom() != null && options.getTo() != null) {
            filter.addDateRangeFilter(options.getFrom(), options.getTo());
        }
        // Lenient expansion over open indexes lets a pattern that matches nothing return without
        // error. size(0) asks for no hits, only the aggregation.
        final SearchRequest request = new SearchRequest(ctx.getIndex()).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(new SearchSourceBuilder().size(0).query(filter.build()).aggregation(rows));
        final List<Terms.Bucket> result = new ArrayList<>();
        try (ReportClient client = ReportClient.builder()
                .addMasterMetric(ctx.getServer().getServer(), ctx.getServer().getPort(), "http").build()) {
            client.performSearch(request, response -> {
                // Covers a response with no aggregations, as when no index matched, and leaves the
                // list empty.
                if (response.getAggregations() != null) {
                    result.addAll(response.getAggregations().<Terms>get(ROWS).getBuckets());
                }
            });
        } catch (IOException e) {
            // OutputException must be unchecked, since neither query nor generate declares it.
            throw new WriterOutput.OutputException("Unable to query the metric server for " + report.titleGet().labelGet(), e);
        }
        return result;
    }
}
