/*
 * Resolves each query against an optional configuration and sends it with a REST client built for
 * that one call. It checks the configuration, chooses and normalises the path, attaches the body
 * only when it is non-empty, then reads the response entity into a string. Every failure comes out
 * as a QueryException.
 */
package unnamed;

import java.io.IOException;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * Sends metric queries to the server of a metric server configuration, over http. A query's path
 * goes from the server root (path "logs-1": "/logs-1"); an empty path is the configuration's
 * index itself (index "logs-2": "/logs-2").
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
        String path = query.getPath().isEmpty() ? (server.getIndex() == null ? "" : server.getIndex()) : query.getPath();
        Request request = new Request(query.getHttpMethod(), path.startsWith("/") ? path : "/" + path);
        // Fetched before any connection is made, so a QueryException from the body never reaches
        // the server.
        String body = query.getBody();
        if (!body.isEmpty()) {
            request.setJsonEntity(body);
        }
        // A new client is made for each call and closed by try-with-resources once the entity is
        // read. An error status arrives as the library's ResponseException, which is an
        // IOException, and is wrapped below.
        try (RestClient client = RestClient.builder(new HttpHost(server.getServer(), server.getPort(), "http")).build()) {
            return EntityUtils.toString(client.performRequest(request).getEntity());
        } catch (IOException e) {
            throw new QueryException(String.format("Unable to run %s %s on %s:%d. %s", request.getMethod(), request.getEndpoint(),
                    server.getServer(), server.getPort(), e), e);
        }
    }
}
