// Stand-in for the metric server (an Elasticsearch 7 node) used by the tests.
package wc.stubs.metricserver;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/** Runs one Elasticsearch 7.10.2 node on http://127.0.0.1:9200 until the JVM is stopped (SIGTERM). */
public final class MetricServerStub {

    public static void main(String[] args) throws Exception {
        Path home = Path.of(args.length > 0 ? args[0] : "target/es-home").toAbsolutePath();
        // Unlike a normal Elasticsearch node, which keeps its indices across restarts, this one
        // empties its home folder first, so no index survives a restart.
        if (Files.exists(home)) { // wipe old data
            try (Stream<Path> paths = Files.walk(home)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        // Disk watermarks, which Elasticsearch turns on by default, are off here, so shards are
        // placed even on a nearly full disk.
        runner.onBuild((i, s) -> s
                .put("network.host", "127.0.0.1")
                .put("http.port", "9200")
                .put("transport.port", "9300-9400")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false));
        CountDownLatch closed = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                runner.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closed.countDown();
            }
        }, "metric-server-stop"));
        try {
            runner.build(newConfigs().basePath(home.toString()).numOfNode(1).baseHttpPort(9199).clusterName("metric-server"));
            runner.ensureYellow();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.out.println("metric-server stub ready on http://127.0.0.1:9200");
        closed.await();
    }
}
