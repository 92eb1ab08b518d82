package unnamed;

import java.io.IOException;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * Sends metric queries to the server of a metric server configuration, over http. A query's path
 * is taken below the configuration's index (index "logs", path "_search": "/logs/_search"; an
 * empty path is the index itself); a path starting with "/" goes from the server root.
 */
public class MetricQueryRunner {

    private final Optional<MetricServerConfiguration> config;

    public MetricQueryRunner(Optional<MetricServerConfiguration> config) {
        this.config = config;
    }

    /**
     * @return the response body
     * @throws QueryException when there is no configuration, the server cannot be reached or it
     *                        answers with an error status
     */
    public String execute(MetricQuery query) throws QueryException {
        MetricServerConfiguration server = config.orElseThrow(() -> new QueryException("No metric server configuration", null));
        String index = server.getIndex() == null ? "" : server.getIndex();
        String base = "/" + index + (index.isEmpty() || index.endsWith("/") ? "" : "/");
        Request request = new Request(query.getHttpMethod(), query.getPath().startsWith("/") ? query.getPath() : base + query.getPath());
        String body = query.getBody();
        if (!body.isEmpty()) {
            request.setJsonEntity(body);
        }
        try (RestClient client = RestClient.builder(new HttpHost(server.getServer(), server.getPort(), "http")).build()) {
            return EntityUtils.toString(client.performRequest(request).getEntity());
        } catch (IOException e) {
            throw new QueryException(String.format("Unable to run %s %s on %s:%d. %s", request.getMethod(), request.getEndpoint(),
                    server.getServer(), server.getPort(), e), e);
        }
    }
}
