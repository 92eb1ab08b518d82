/*
 * Holds the metric server configuration a report queries, and gives its index with a trailing
 * slash removed.
 */
package unnamed;

/**
 * The metric server and index a report queries.
 */
public class QueryContext {

    private final MetricServerConfiguration server;

    public QueryContext(MetricServerConfiguration server) {
        this.server = server;
    }

    /**
     * @return the product's metric server, as MetricServerConfig names it
     */
    public static QueryContext forProduct(ProductType product) {
        // orElseThrow throws NoSuchElementException when MetricServerConfig has no configuration
        // for the product's serial number.
        return new QueryContext(MetricServerConfig.getMetricServerConfig(product.getSerialNumber()).orElseThrow());
    }

    public MetricServerConfiguration getServer() {
        return server;
    }

    /**
     * @return the index pattern without its trailing slash
     */
    public String getIndex() {
        String index = server.getIndex();
        return index.endsWith("/") ? index.substring(0, index.length() - 1) : index;
    }
}
