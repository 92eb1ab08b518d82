/*
 * Builds the JSON for a dashboard disk-usage panel, one entry per metric-server node with storage
 * tiles. getDashboardDiskUsage checks the caller's role, then serves the node list from a
 * single-entry Guava cache. getNodeUsage fills that cache through NodeClient and assembles tiles
 * with the state and formatting helpers. The shared LOADING flag starts true and is cleared when a
 * node lookup finishes or when the index setting skips the lookup.
 */
package wc.jetty.jal.cloud;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.math.LongMath;
import com.wc.reporter.metric.client.NodeClient;
import com.wc.reporter.metric.client.models.MetricNode;
import com.wc.reporter.metric.client.queries.SizeUtils;

import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.MetricServerConfig;
import unnamed.MetricServerConfiguration;
import unnamed.UserAccount;

import wc.cf.server.cfsCfgMaster;

public class StorageUsage extends AbstractCloudBase
{
  private static final String CURRENT_CLASS_NAME = "SystemInfo";
  private static AtomicBoolean LOADING = new AtomicBoolean(true);

  private enum TILE_STATE {OK, WARNING, ERROR}

  private static final String USAGE_KEY = "usage";

  private static final Executor executor = Executors.newVirtualThreadPerTaskExecutor();

  /**
   * Holds one entry under USAGE_KEY. After five minutes a read triggers a refresh that
   * asyncReloading runs on the virtual-thread executor. Readers keep getting the previous array
   * instead of waiting.
   */
  private final static LoadingCache<String, JSONArray> CACHE = CacheBuilder.newBuilder()
          .refreshAfterWrite(5, TimeUnit.MINUTES)
          .build(CacheLoader.asyncReloading(
                  new CacheLoader<String, JSONArray>()
                  {
                    @Override
                    public JSONArray load(String key) throws Exception
                    {
                      return getNodeUsage();
                    }
                  },
                  executor
          ));


  private final String currentUsername;

  public StorageUsage(String id, String currentUsername)
  {
    super(id);
    this.currentUsername = currentUsername;
  }


  public String getDashboardDiskUsage()
  {
    JSONObject ret = new JSONObject();

    // loading is read before any refresh starts, so the first call reports true with empty data.
    ret.put("loading", LOADING.get());

    JSONArray result = new JSONArray();
    ret.put("data", result);

    // Internal identities skip the account and role checks.
    if (!getIdent().isInternal()) {
      UserAccount userAccount = MetricServerConfig.getUserManager().getUser(currentUsername);
      if (userAccount == null) {
        ret.put("error", "Authentication required (" + currentUsername + ")");
        return ret.toString();
      }

      // any admin role is accepted; on a cloud server only the plain admin role
      if (!userAccount.getRole().toLowerCase().contains("admin")) {
        ret.put("error", "Authentication denied (" + currentUsername + ")");
        return ret.toString();
      }
      if (cfsCfgMaster.instance.isCloud()) {
        if (!userAccount.getRole().toLowerCase().equals("admin")) {
          ret.put("error", "Cloud authentication denied (" + currentUsername + ")");
          return ret.toString();
        }
      }
    }

    String index = System.getProperty("wc.reporter.metric.index", "*wc-%1$s,wc-%1$s-*/");
    if (!index.startsWith("wc-cc-")) {

      // On a cold cache an empty array is stored first so that refresh finds a present key and
      // takes the asynchronous reload path instead of a blocking load. This call returns empty
      // data, and later calls see the nodes.
      result = CACHE.getIfPresent(USAGE_KEY);
      if (result == null) {
        CACHE.put(USAGE_KEY, new JSONArray());
        CACHE.refresh(USAGE_KEY);
        result = new JSONArray();
      }
      ret.put("data", result);
    } else {
      // This index setting skips the node lookup, so loading is cleared and data stays empty.
      LOADING.set(false);
    }
    return ret.toString();
  }

  private TILE_STATE checkMemoryState(MetricNode.NodeMem mem)
  {

    if (mem.getUsedPercent() >= 90) {
      return TILE_STATE.ERROR;
    } else if (mem.getUsedPercent() >= 75) {
      return TILE_STATE.WARNING;
    } else {
      return TILE_STATE.OK;
    }
  }

  private static TILE_STATE checkStorageState(MetricNode.NodeFs fs)
  {

    // Rounds up: a total of 3 bytes with 1 available gives 200/3, or 67 (OK), and 1000 with 250
    // available gives 75 (WARNING). A non-positive total counts as 0%, avoiding division by zero.
    long usedPercent = fs.getTotalBytes() <= 0 ? 0 : LongMath.divide(
            (fs.getTotalBytes() - fs.getAvailableBytes()) * 100,
            fs.getTotalBytes(),
            RoundingMode.UP);

    if (usedPercent >= 80) {
      return TILE_STATE.ERROR;
    } else if (usedPercent >= 70) {
      return TILE_STATE.WARNING;
    } else {
      return TILE_STATE.OK;
    }
  }

  private static TILE_STATE checkStorageDaysRemaining(long daysRemaining)
  {

    if (daysRemaining <= 10) {
      return TILE_STATE.ERROR;
    } else if (daysRemaining <= 21) {
      return TILE_STATE.WARNING;
    } else {
      return TILE_STATE.OK;
    }
  }

  /**
   * Any Throwable is logged and the nodes added so far are returned and cached. LOADING is cleared
   * in finally either way. When no configuration is present, an empty array returns early and
   * LOADING is left unchanged.
   */
  private static JSONArray getNodeUsage()
  {
    String CURRENT_METHOD_NAME = "getNodeUsage";
    JSONArray result = new JSONArray();

    Optional<MetricServerConfiguration> metricServerConfiguration =
            MetricServerConfig.getMetricServerConfig("");

    if (!metricServerConfiguration.isPresent()) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                "No metric server configuration to check node usage");
      }
      return result;
    }

    try (NodeClient client = NodeClient.newBuilder()
            .addMasterMetric(metricServerConfiguration.get().getServer(),
                    metricServerConfiguration.get().getPort(), "http")
            .setTimeout(600_000)
            .build()) {

      List<MetricNode> nodes = client.listNodes();

      nodes.stream().forEach(nodeServer -> {
        JSONObject node = new JSONObject();
        node.put("title", "Metric Server: " + nodeServer.getHost());
        JSONArray tiles = new JSONArray();
        node.put("tiles", tiles);
        // The state uses the used share while the text shows the available share, so 250 of 1000
        // available shows 25.0% yet is WARNING.
        tiles.put(createTile(checkStorageState(nodeServer.getTotal()), "Storage Remaining",
                getPercentage(nodeServer.getTotal().getAvailableBytes(), nodeServer.getTotal().getTotalBytes()),
                Optional.empty()));

        tiles.put(createTile(TILE_STATE.OK, "Total Storage",
                SizeUtils.toString(nodeServer.getTotal().getTotalBytes()),
                Optional.of("/systemstatus/serverinformation.php")));
        result.put(node);
      });


    } catch (Throwable e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                String.format("ERROR: While looking up node disk usage. %s", e));
      }
    } finally {
             LOADING.set(false);
          }


    return result;
  }

  private static String getTimeRemaining(long remaining)
  {

    if (remaining > 365L) {
      return "> 1 year";
    } else {
      return Long.toString(remaining);
    }
  }

  private static String getPercentage(long value, long maximum)
  {
    // Integer division rounded up and then widened to double, so the figure always ends in .0. For
    // example, 250 of 1000 gives (25.0%).
    if (maximum > 0) {
      return SizeUtils.toString(value) +
              " (" +
              (double) LongMath.divide(
                      value * 100,
                      maximum,
                      RoundingMode.UP) +
              "%)";
    } else {
      return "-";
    }
  }

  private static JSONObject createTile(TILE_STATE state, String title, String status, Optional<String> link)
  {

    JSONObject tile = new JSONObject();

    if (link.isPresent()) {
      tile.put("link", link.get());
    }

    tile.put("state", state.name());

    JSONArray content = new JSONArray();
    content.put(title);
    content.put(status);
    tile.put("content", content);
    return tile;
  }


}
