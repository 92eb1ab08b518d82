package wc.cf.server;

import java.util.concurrent.CountDownLatch;

import unnamed.AppLogger;
import unnamed.FileUtil;
import unnamed.MetricServerConfig;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

/**
 * The server's start. The product directory's root is the first argument, else the system
 * property "wc.product.root", else the folder "product" in the working directory. The server
 * runs until it is stopped.
 */
public final class cfsServer {

    private static final String CLASS_NAME = "cfsServer";

    private cfsServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty(utilProductPaths.ROOT_PROPERTY, args[0]);
        }
        start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    /**
     * Lays out the database folder, loads the master configuration and the per-product settings,
     * and starts the job queue.
     */
    public static void start() throws Exception {
        AppLogger.getInstance().info(CLASS_NAME, "start", "Starting server in " + utilProductPaths.getRootDirectory());
        FileUtil.ensureDirectory(utilProductPaths.createMyFilesPath("db"));
        cfsCfgMaster.load();
        MetricServerConfig.load();
        jobQueue.getInstance().start();
        AppLogger.getInstance().info(CLASS_NAME, "start", "Server started");
    }

    public static void stop() {
        jobQueue.getInstance().stop();
        AppLogger.getInstance().info(CLASS_NAME, "stop", "Server stopped");
    }
}
