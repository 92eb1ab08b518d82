/*
 * Checks StorageUsage, and the node statistics it rests on, against the locally running metric
 * server. It then checks the rule that a named customer needs a user whose role admits them. The
 * dashboard fills in asynchronously, so the test polls until its data array is no longer empty.
 */
package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import unnamed.NodeStatsCallable;
import unnamed.NodeStatsResult;
import wc.utils.utilProductPaths;

class StorageUsageTest {

    @Test
    void nodeStatsAndDiskTilesAreReadFromTheMetricServer() throws Exception {
        Collection<NodeStatsResult.NodeStat> stats = new NodeStatsCallable().call();
        NodeStatsResult.NodeStat node = stats.iterator().next();
        assertEquals("127.0.0.1", node.host());
        // The node must report a total above 0 and no more available space than that total.
        assertTrue(node.totalBytes() > 0 && node.availableBytes() <= node.totalBytes(), node.toString());

        // An empty customer and user still yield dashboard data; it is polled for up to about ten
        // seconds.
        JSONArray data = new JSONObject(new StorageUsage("", "").getDashboardDiskUsage()).getJSONArray("data");
        for (int i = 0; i < 100 && data.isEmpty(); i++) {
            Thread.sleep(100);
            data = new JSONObject(new StorageUsage("", "").getDashboardDiskUsage()).getJSONArray("data");
        }
        JSONObject server = data.getJSONObject(0);
        assertEquals("Metric Server: 127.0.0.1", server.getString("title"));
        JSONArray tiles = server.getJSONArray("tiles");
        // The first tile is remaining storage and the second is total storage.
        assertEquals("Storage Remaining", tiles.getJSONObject(0).getJSONArray("content").getString(0));
        assertEquals("Total Storage", tiles.getJSONObject(1).getJSONArray("content").getString(0));
        assertFalse(new JSONObject(new StorageUsage("", "").getDashboardDiskUsage()).getBoolean("loading"));
    }

    @Test
    void customersNeedAnAdminRoleAndOnCloudExactlyAdmin() throws Exception {
        Path users = Paths.get(utilProductPaths.createDbPath("users.properties"));
        Files.createDirectories(users.getParent());
        // Each line maps a user to a role: viewer has report and root has sysadmin.
        Files.writeString(users, "viewer=report\nroot=sysadmin\n");
        // A user absent from the file is asked to authenticate, while a known user whose role does
        // not admit them is denied.
        assertEquals("Authentication required (nobody)", error("nobody"));
        assertEquals("Authentication denied (viewer)", error("viewer"));
        assertFalse(new JSONObject(new StorageUsage("S1", "root").getDashboardDiskUsage()).has("error"));
        // With wc.server.cloud set, even sysadmin is denied. The property is cleared in finally so
        // that later tests run outside cloud mode.
        System.setProperty("wc.server.cloud", "true");
        try {
            assertEquals("Cloud authentication denied (root)", error("root"));
        } finally {
            System.clearProperty("wc.server.cloud");
        }
    }

    private static String error(String user) {
        return new JSONObject(new StorageUsage("S1", user).getDashboardDiskUsage()).getString("error");
    }
}
