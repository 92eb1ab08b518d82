package unnamed;

/**
 * A raw request to the metric server: HTTP method, path and body. MetricQueryRunner sends it.
 */
public interface MetricQuery {

    String getBody() throws QueryException;

    /**
     * @return the path below the runner's base, or from the server root when it starts with "/"
     */
    String getPath();

    String getHttpMethod();
}
