/*
 * Callbacks of ReportClient.performPitSearch: start once, accept for each non-empty page, then
 * stop always, even after an error.
 */
package com.wc.reporter.metric.client.parsers;

import org.elasticsearch.search.SearchHit;

/**
 * Receives the pages of hits of a paged search.
 */
public interface IAuditSearchResponseParser {

    void start();

    /**
     * @return false to stop paging
     */
    boolean accept(SearchHit[] hits);

    void stop();
}
