/*
 * Formats a byte count with Elasticsearch's ByteSizeValue, which picks the unit; the private
 * constructor keeps the class to static use.
 */
package com.wc.reporter.metric.client.queries;

import org.elasticsearch.common.unit.ByteSizeValue;

/**
 * Byte counts as text.
 */
public final class SizeUtils {

    private SizeUtils() {
    }

    /**
     * @return the size in the largest fitting unit, e.g. "1.5gb"
     */
    public static String toString(long bytes) {
        return new ByteSizeValue(bytes).toString();
    }
}
