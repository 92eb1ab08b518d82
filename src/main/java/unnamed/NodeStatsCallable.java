/*
 * Looks up the metric server configuration, runs a disk usage query against it and returns the
 * per-node stats parsed from the response. A missing configuration, a failed query or unparsable
 * JSON all end in a checked Exception after an error log.
 */
package unnamed;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Callable which queries the metric server for node disk usage levels.
 */
public class NodeStatsCallable implements Callable<Collection<NodeStatsResult.NodeStat>> {

  private static final String CALLABLE_NAME = "NodeStatsCallableImpl";

  @Override
  public Collection<NodeStatsResult.NodeStat> call() throws Exception {
    String methodName = "call";
    Optional<MetricServerConfiguration> conf = MetricServerConfig.getMetricServerConfig("");

    if (!conf.isPresent()) {

      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(CALLABLE_NAME, methodName, String.format("No metric server configuration to check data from."));
      }
      throw new Exception("No metric server configuration");

    }

    // The runner takes the Optional as is; it was checked present just above.
    MetricQueryRunner runner = new MetricQueryRunner(conf);
    try {
      MetricQuery query = new DiskUsageQuery();
      if (AppLogger.getInstance().isDebugEnabled()) {
        AppLogger.getInstance().debug(CALLABLE_NAME, methodName, String.format("Running Query:" + query.getBody()));
      }
      NodeStatsResult result = new NodeStatsResult();
      result.load(runner.execute(query));

      return result.getStats();
    } catch (QueryException | JSONException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(CALLABLE_NAME, methodName, String.format("ERROR: Unable to query disk usage for es server. %s", e));
      }

      // The original exception is kept as the cause; exceptions other than QueryException and
      // JSONException leave call() unwrapped.
      throw new Exception("Unable to query metric server. " + e, e);
    }
  }

}
