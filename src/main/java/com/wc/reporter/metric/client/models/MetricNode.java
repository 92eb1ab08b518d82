/*
 * Immutable node figures built by NodeClient.listNodes; Lombok's @Value makes the fields private
 * and final, with getters, equals, hashCode and an all-arguments constructor.
 */
package com.wc.reporter.metric.client.models;

import lombok.Value;

/**
 * A node of the metric server with its total file system figures.
 */
@Value
public class MetricNode {
    String host;
    NodeFs total;

    @Value
    public static class NodeFs {
        long totalBytes;
        long availableBytes;
    }

    @Value
    public static class NodeMem {
        int usedPercent;
    }
}
