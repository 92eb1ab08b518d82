/*
 * Describes a GET request to the node statistics endpoint for file system figures, sent with an
 * empty body.
 */
package unnamed;

/**
 * Reads the file system figures of every node of the metric server.
 */
public class DiskUsageQuery implements MetricQuery {

    @Override
    public String getBody() {
        return "";
    }

    @Override
    public String getPath() {
        return "/_nodes/stats/fs";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
