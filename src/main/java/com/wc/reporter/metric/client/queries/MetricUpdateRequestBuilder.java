/*
 * Wraps one UpdateByQueryRequest on the given index. setQuery takes the built bool query and
 * setUpdateScript takes the script of a PainlessInlineUpdateScript. The setters change that single
 * request, so a request taken from getRequest still changes with later setter calls. A request
 * with no query set updates every document of the index.
 */
package com.wc.reporter.metric.client.queries;

import com.wc.reporter.metric.client.queries.scripts.PainlessInlineUpdateScript;

import org.elasticsearch.index.reindex.UpdateByQueryRequest;

/**
 * Builds an update-by-query of an index: the documents of a query are changed by a script.
 * Version conflicts are counted, not fatal, and the index is refreshed when the update is done.
 */
public class MetricUpdateRequestBuilder {

    private final UpdateByQueryRequest request;

    public MetricUpdateRequestBuilder(String index) {
        request = new UpdateByQueryRequest(index);
        request.setConflicts("proceed");
        request.setRefresh(true);
    }

    public MetricUpdateRequestBuilder setQuery(MetricQueryBuilder query) {
        request.setQuery(query.build());
        return this;
    }

    public MetricUpdateRequestBuilder setUpdateScript(PainlessInlineUpdateScript script) {
        request.setScript(script.getScript());
        return this;
    }

    public UpdateByQueryRequest getRequest() {
        return request;
    }
}
