/*
 * Lists the metric server's nodes with their file system sizes. One low-level GET of the node file
 * system stats returns JSON that org.json reads, and each node becomes a MetricNode with its host
 * and its total and available bytes.
 */
package com.wc.reporter.metric.client;

import com.wc.reporter.metric.client.models.MetricNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONObject;

/**
 * Client for the nodes of a metric server.
 */
public class NodeClient extends ReportClient {

    NodeClient(RestHighLevelClient client) {
        super(client);
    }

    public static Builder<NodeClient> newBuilder() {
        return new Builder<>(NodeClient::new);
    }

    /**
     * @return each node with its total file system figures (from _nodes/stats/fs)
     */
    @SuppressWarnings("deprecation")
    public List<MetricNode> listNodes() throws IOException {
        JSONObject nodes = new JSONObject(EntityUtils.toString(
                client.getLowLevelClient().performRequest(new Request("GET", "/_nodes/stats/fs")).getEntity())).getJSONObject("nodes");
        List<MetricNode> result = new ArrayList<>();
        // Nodes come in the key-set order of the "nodes" object, which is keyed by node id and not
        // sorted. A node lacking "host" or the fs totals makes the getters throw JSONException.
        for (String id : nodes.keySet()) {
            JSONObject node = nodes.getJSONObject(id);
            JSONObject total = node.getJSONObject("fs").getJSONObject("total");
            result.add(new MetricNode(node.getString("host"),
                    new MetricNode.NodeFs(total.getLong("total_in_bytes"), total.getLong("available_in_bytes"))));
        }
        return result;
    }
}
