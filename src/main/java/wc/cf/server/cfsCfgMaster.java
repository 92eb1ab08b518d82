package wc.cf.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import unnamed.AppLogger;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfilesManager;

/**
 * The master configuration: &lt;product root&gt;/server.properties. Its entries also become
 * system properties, where these are not set already, since the server's parts read their
 * settings from there.
 */
public final class cfsCfgMaster {

    private static final String CLASS_NAME = "cfsCfgMaster";

    public static volatile cfsCfgMaster instance = new cfsCfgMaster(new Properties());

    /**
     * The configured log sources.
     */
    public static final xmlLogfilesManager xmgr = new xmlLogfilesManager();

    private final Properties settings;

    private cfsCfgMaster(Properties settings) {
        this.settings = settings;
    }

    /**
     * Reads the master configuration; a missing file gives an empty one.
     */
    public static cfsCfgMaster load() throws IOException {
        Path file = Paths.get(utilProductPaths.getRootDirectory(), "server.properties");
        Properties settings = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
        for (String key : settings.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
        instance = new cfsCfgMaster(settings);
        AppLogger.getInstance().info(CLASS_NAME, "load", "Loaded master configuration (" + settings.size()
                + " settings) from " + file);
        return instance;
    }

    /**
     * @return true when the setting wc.server.cloud is "true": the server hosts cloud customers
     */
    public boolean isCloud() {
        return Boolean.parseBoolean(getProperty("wc.server.cloud", "false"));
    }

    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, settings.getProperty(key, defaultValue));
    }
}
