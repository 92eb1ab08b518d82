/*
 * Wraps a high-level Elasticsearch client for the report's bulk writes, deletes, searches and
 * update-by-query runs. A Builder collects the hosts and timeouts and builds the client. It first
 * puts the metric index template, once per host list, remembered in the static LAID_OUT set that
 * all builders share. It then hands the client to a factory, so subclasses such as NodeClient get
 * the same setup. Paged reads go through performPitSearch, which drives an
 * IAuditSearchResponseParser.
 */
package com.wc.reporter.metric.client;

import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.http.HttpHost;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.search.SearchHit;

/**
 * Client of a metric server (an Elasticsearch 7 cluster), on the high-level REST client.
 */
@SuppressWarnings("deprecation")
public class ReportClient implements Closeable {

    /**
     * Each search and scroll call renews this keep-alive, so the parser may spend up to five
     * minutes on a page before the next one is fetched.
     */
    private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(5);

    /** The server sets that have the metric index layout. */
    private static final Set<List<HttpHost>> LAID_OUT = ConcurrentHashMap.newKeySet();

    protected final RestHighLevelClient client;

    protected ReportClient(RestHighLevelClient client) {
        this.client = client;
    }

    public static Builder<ReportClient> builder() {
        return new Builder<>(ReportClient::new);
    }

    /**
     * Starts an update-by-query; the listener can cancel it while it runs.
     */
    public void performAsyncUpdate(UpdateByQueryRequest request, CancellableActionInterface<BulkByScrollResponse> listener) {
        // The handle is stored only after updateByQueryAsync returns, so a cancel() before then
        // has nothing to stop.
        listener.setCancellable(client.updateByQueryAsync(request, RequestOptions.DEFAULT, listener));
    }

    public BulkByScrollResponse performDelete(DeleteByQueryRequest request) throws IOException {
        return client.deleteByQuery(request, RequestOptions.DEFAULT);
    }

    public BulkResponse performBulkInsert(BulkRequest request) throws IOException {
        return client.bulk(request, RequestOptions.DEFAULT);
    }

    public void performSearch(SearchRequest request, Consumer<SearchResponse> callback) throws IOException {
        // Runs synchronously: the callback gets the response on the calling thread, and a failed
        // search throws before the callback runs.
        callback.accept(client.search(request, RequestOptions.DEFAULT));
    }

    /**
     * Pages through all hits of the request on a point-in-time view of the index (a scroll). The
     * parser is started, gets each page until a page is empty or it returns false, and is always
     * stopped; the scroll is cleared at the end.
     */
    public void performPitSearch(SearchRequest request, IAuditSearchResponseParser parser) throws IOException {
        String scrollId = null;
        parser.start();
        try {
            // scroll() sets the keep-alive on the caller's own request object, so that request
            // stays a scroll request afterwards.
            SearchResponse response = client.search(request.scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
            scrollId = response.getScrollId();
            SearchHit[] hits = response.getHits().getHits();
            // The length test comes first, so the parser never gets an empty page. For example,
            // pages of 100, 100 and 40 hits followed by an empty page give three accept calls and
            // three scroll calls. A false from the second accept stops after one scroll call.
            while (hits.length > 0 && parser.accept(hits)) {
                response = client.scroll(new SearchScrollRequest(scrollId).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
                scrollId = response.getScrollId();
                hits = response.getHits().getHits();
            }
        } finally {
            // Runs even when a search throws, so stop() always follows start(); stop() comes
            // before the scroll is cleared.
            parser.stop();
            // scrollId stays null only when the first search failed, and then there is no scroll
            // on the server to clear.
            if (scrollId != null) {
                ClearScrollRequest clear = new ClearScrollRequest();
                clear.addScrollId(scrollId);
                client.clearScroll(clear, RequestOptions.DEFAULT);
            }
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    /**
     * Collects the servers and timeouts (in ms) of a client.
     */
    public static class Builder<T> {
        private final Function<RestHighLevelClient, T> factory;
        private final List<HttpHost> hosts = new ArrayList<>();
        private int timeout = RestClientBuilder.DEFAULT_SOCKET_TIMEOUT_MILLIS;
        private int connectTimeout = RestClientBuilder.DEFAULT_CONNECT_TIMEOUT_MILLIS;

        Builder(Function<RestHighLevelClient, T> factory) {
            this.factory = factory;
        }

        public Builder<T> addMasterMetric(String host, int port, String scheme) {
            hosts.add(new HttpHost(host, port, scheme));
            return this;
        }

        public Builder<T> setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder<T> setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public T build() {
            RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(hosts.toArray(new HttpHost[0]))
                    .setRequestConfigCallback(config -> config.setConnectTimeout(connectTimeout).setSocketTimeout(timeout)));
            // The template is put before the client is handed on, so when the servers were
            // reachable a client's first write already meets the layout.
            putIndexLayout(client.getLowLevelClient());
            return factory.apply(client);
        }

        /**
         * Puts the metric index layout, the index template /metric-index-template.json for the
         * indexes "wc-*", on the servers once, so that the indexes that the program's writes create
         * get it. When the servers cannot be reached it is tried again by the next client; this
         * client's own requests report the error.
         */
        private void putIndexLayout(RestClient client) {
            // The key is the host list in order, compared by content, so the same servers added in
            // another order count as another set.
            if (LAID_OUT.contains(hosts)) {
                return;
            }
            try (InputStream in = ReportClient.class.getResourceAsStream("/metric-index-template.json")) {
                Request request = new Request("PUT", "/_template/wc-metric");
                request.setJsonEntity(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // performRequest throws ResponseException, an IOException, on an error status, so
                // a rejected template also leaves the set unchanged.
                client.performRequest(request);
                // Added only after the PUT returned, and as a copy, so later addMasterMetric calls
                // on this builder don't change the stored key.
                LAID_OUT.add(List.copyOf(hosts));
            } catch (IOException e) {
                // not reachable now
            }
        }
    }
}
