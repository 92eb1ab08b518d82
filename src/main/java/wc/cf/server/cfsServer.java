/*
 * Boots the server and keeps it up until the JVM shuts down. main turns a first argument into the
 * root property, runs start, and then waits on a latch that only the shutdown hook releases, after
 * stop has run. start brings the parts up in dependency order: folders and the list archive, then
 * the master and metric configuration, the URL list plugin, scheduled tasks, the job queue, syslog
 * and the proxy. Only after all of these does it mark the master state ready and start the
 * minute-by-minute report timer. stop takes the main parts down again, and all shared state lives
 * in static singletons.
 */
package wc.cf.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import unnamed.AppLogger;
import unnamed.FileUtil;
import unnamed.ListConfigManager;
import unnamed.ListUpdateJob;
import unnamed.MetricServerConfig;
import unnamed.ProductType;
import unnamed.ProxyData;
import unnamed.SessionPopulatorPostProcessingTask;
import unnamed.SyslogSettings;
import unnamed.SyslogSource;
import unnamed.ScheduleReportsTimerTask;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.nativeListPluginV7;
import wc.utils.utilProductPaths;

/**
 * The server's start. The product directory's root is the first argument, else the system
 * property "wc.product.root", else the folder "product" in the working directory. The server
 * runs until it is stopped.
 */
public final class cfsServer {

    private static final String CLASS_NAME = "cfsServer";
    /**
     * Daemon timer, so it never keeps the JVM alive by itself; it exists from class load but gets
     * its task only in start.
     */
    private static final Timer reportScheduler = new Timer("ScheduleReportsTimer", true);

    private cfsServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // Must be set before start, since the paths below are resolved from the root this
            // property names.
            System.setProperty(utilProductPaths.ROOT_PROPERTY, args[0]);
        }
        start();
        // Keeps main alive after start returns. The hook counts the latch down only after stop, so
        // main ends only once the parts have been taken down.
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    /**
     * Lays out the database folder, puts the shipped list archive in place, loads the master
     * configuration and the per-product settings, starts the job queue and the syslog ports, and
     * configures the proxy decisions.
     */
    public static void start() throws Exception {
        AppLogger.getInstance().info(CLASS_NAME, "start", "Starting server in " + utilProductPaths.getRootDirectory());
        FileUtil.ensureDirectory(utilProductPaths.createMyFilesPath("db"));
        // An empty excludes.txt is created when missing and left alone when present.
        if (!FileUtil.fileExists(utilProductPaths.createDbPath("excludes.txt"))) {
            Files.createFile(Paths.get(utilProductPaths.createDbPath("excludes.txt")));
        }
        // Installed here before the configuration loads; startListPlugin installs it again after
        // the plugin is made.
        installListArchive();
        // Must precede the calls below that read cfsCfgMaster.instance for the syslog ports and
        // the proxy settings.
        cfsCfgMaster.load();
        MetricServerConfig.load();
        // Registers the plugin in MetricServerConfig.getListInfo, where stopListPlugin later finds
        // it to shut it down.
        startListPlugin();
        MetricServerConfig.getScheduler().schedule(new SessionPopulatorPostProcessingTask());
        MetricServerConfig.getScheduler().schedule(new ListUpdateJob.Scanner());
        MetricServerConfig.getScheduler().schedule(new wc.jetty.jal.cloud.DataManager.LogFileDeleteTask());
        // Jobs enqueued before this point wait in the queue and run once the worker starts.
        jobQueue.getInstance().start();
        MetricServerConfig.getSyslogManager(ProductType.SYSLOG).start(SyslogSettings.ports(cfsCfgMaster.instance));
        SyslogSource.start(ProductType.getDefault());
        ProxyData.configure(cfsCfgMaster.instance);
        // Ready is set only after every part above has started; stop clears it first.
        cfsCfgMaster.state.setReady(true);
        installReportsWar();
        // The first run happens at once, then every 60,000 ms (one minute), each run timed from
        // when the previous run actually started, as Timer.schedule does.
        reportScheduler.schedule(new ScheduleReportsTimerTask(), 0, 60_000);
        AppLogger.getInstance().info(CLASS_NAME, "start", "Server started");
    }

    /**
     * Copies the list archive shipped in the class path to &lt;plugin&gt;/data/data.war, where the
     * list readers look, unless a list archive is there already.
     */
    private static void installListArchive() throws IOException {
        Path archive = Paths.get(utilProductPaths.createPluginPath("data"), "data.war");
        // An archive already present is kept, even if it differs from the shipped one.
        if (!Files.exists(archive)) {
            // The resource must be on the class path; getResourceAsStream yields null when it is
            // not.
            try (InputStream in = cfsServer.class.getResourceAsStream("/list/data.war")) {
                // Creates the data folder and its parents when absent, which Files.copy does not
                // do.
                Files.createDirectories(archive.getParent());
                Files.copy(in, archive);
            }
            AppLogger.getInstance().info(CLASS_NAME, "start", "Installed the shipped list archive in " + archive);
        }
    }

    /**
     * Starts the URL list on the list archive in the plugin folder, with the default product's
     * customizations and policy entries, and hands it on through MetricServerConfig.getListInfo.
     * The plugin is made first, as its repair empties the data folder; the shipped archive then
     * takes the place of a missing one.
     */
    private static void startListPlugin() throws IOException {
        // A plugin left from an earlier start is shut down before a new one takes its place.
        stopListPlugin();
        nativeListPluginV7 plugin = new nativeListPluginV7();
        installListArchive();
        plugin.startup(Paths.get(nativeListPluginV7.dataDir(), "data.war").toString(), false, ProductType.getDefault().getSerialNumber());
        plugin.reloadCustomEntriesAndCategories(true);
        // From here on, stopListPlugin finds and shuts down this plugin.
        MetricServerConfig.getListInfo(ProductType.getDefault()).setListPlugin(plugin);
        ListConfigManager.getInstance().load();
        AppLogger.getInstance().info(CLASS_NAME, "start", plugin.listStatusMessageGet());
    }

    /**
     * Copies the report definitions shipped in the class path to &lt;root&gt;/reports.war and
     * &lt;root&gt;/sessionreports.war (read with session reporting), unless they are there already.
     */
    private static void installReportsWar() throws IOException {
        for (String name : new String[] {"reports.war", "sessionreports.war"}) {
            Path war = Paths.get(utilProductPaths.getRootDirectory(), name);
            // Each file is checked on its own, so a definition file already present, edited or
            // not, survives a restart, and only a missing one is copied.
            if (!Files.exists(war)) {
                // As in installListArchive, the resource must exist on the class path.
                try (InputStream in = cfsServer.class.getResourceAsStream("/" + name)) {
                    Files.copy(in, war);
                }
            }
        }
    }

    public static void stop() {
        // Ready is cleared before any part stops; the job queue then lets its running job finish.
        cfsCfgMaster.state.setReady(false);
        jobQueue.getInstance().stop();
        SyslogSource.stop(ProductType.getDefault());
        MetricServerConfig.getSyslogManager(ProductType.SYSLOG).stop();
        stopListPlugin();
        AppLogger.getInstance().info(CLASS_NAME, "stop", "Server stopped");
    }

    /**
     * Shuts the URL list plugin down, if one was started.
     */
    private static void stopListPlugin() {
        // At the first start no plugin is registered yet, so this gives null and nothing is shut
        // down.
        nativeListPluginV7 plugin = MetricServerConfig.getListInfo(ProductType.getDefault()).getListPlugin();
        if (plugin != null) {
            plugin.shutdown();
        }
    }
}
