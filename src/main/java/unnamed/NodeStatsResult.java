/*
 * Parses node file-system statistics responses into one entry per node, taking total, free and
 * available bytes from each node's fs.total section. load() adds to the collection without
 * clearing it, so two loaded responses hold both sets of nodes. getStats returns that live
 * collection.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * The disk figures of each node, read from the metric server's node file system statistics.
 */
public class NodeStatsResult {

    public record NodeStat(String name, String host, long totalBytes, long freeBytes, long availableBytes) {
    }

    private final Collection<NodeStat> stats = new ArrayList<>();

    /**
     * Adds the nodes of a _nodes/stats/fs response.
     */
    public void load(String response) {
        JSONObject nodes = new JSONObject(response).getJSONObject("nodes");
        for (String id : nodes.keySet()) {
            // A missing key throws the library's JSONException, and nodes already parsed from the
            // response stay in the collection.
            JSONObject node = nodes.getJSONObject(id);
            JSONObject total = node.getJSONObject("fs").getJSONObject("total");
            stats.add(new NodeStat(node.getString("name"), node.getString("host"), total.getLong("total_in_bytes"),
                    total.getLong("free_in_bytes"), total.getLong("available_in_bytes")));
        }
    }

    public Collection<NodeStat> getStats() {
        return stats;
    }
}
