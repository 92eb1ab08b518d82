/*
 * Describes a request in raw form and leaves the connection, the leading slash and the default
 * index to the runner.
 */
package unnamed;

/**
 * A raw request to the metric server: HTTP method, path and body. MetricQueryRunner sends it.
 */
public interface MetricQuery {

    /**
     * MetricQueryRunner sends an empty body with no entity and a non-empty one as JSON.
     */
    String getBody() throws QueryException;

    /**
     * @return the path from the server root, or "" for the runner's configured index
     */
    String getPath();

    String getHttpMethod();
}
