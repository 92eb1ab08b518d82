/*
 * Persists three list plugin settings to a properties file in the plugin folder and copies them
 * back into the shared pluginCfgData held by listhackInterface. load overwrites the remote URL,
 * FTP URL and session reporting values from the file, if there is one. save writes out the values
 * of whatever pluginCfgData it is given. applyChanges only logs the current values. Read and write
 * errors go to ErrorReporter instead of being thrown, so callers never see an exception, and a
 * failed read leaves the in-memory settings as they were.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import wc.utils.list.listhackInterface;
import wc.utils.list.pluginCfgData;
import wc.utils.utilProductPaths;

/**
 * Keeps the URL list plugin's settings in &lt;plugin&gt;/listcfg.properties: remoteurl and
 * remoteftp (the list's download URLs) and sessions (session reporting).
 */
public final class ListConfigManager {

    private static final String CLASS_NAME = "ListConfigManager";
    /**
     * Created eagerly as the single instance; the class holds no state of its own beyond the file
     * location logic.
     */
    private static final ListConfigManager INSTANCE = new ListConfigManager();

    private ListConfigManager() {
    }

    public static ListConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the saved settings into the plugin's settings; with no file they stay as they are.
     */
    public void load() {
        Path file = file();
        // A missing file means nothing was saved yet, so the plugin's current settings stay as
        // they are instead of being reset to defaults.
        if (!Files.exists(file)) {
            return;
        }
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                    String.format("ERROR: Unable to read the list settings from %s. %s", file, e));
            // Returns before cfgData is touched, so a file that could not be fully read never
            // changes any setting.
            return;
        }
        pluginCfgData cfgData = listhackInterface.getInstance().getPluginCfgData();
        // Once a file exists, all three settings are overwritten: a missing key becomes the empty
        // string, and sessions is true only for "true" in any letter case, so "TRUE" counts but
        // "yes" or a missing key give false.
        cfgData.remoteUrlSet(props.getProperty("remoteurl", ""));
        cfgData.remoteFtpSet(props.getProperty("remoteftp", ""));
        cfgData.sessionReportingSet(Boolean.parseBoolean(props.getProperty("sessions", "false")));
    }

    /**
     * Logs the settings the plugin now works with.
     */
    public void applyChanges() {
        pluginCfgData cfgData = listhackInterface.getInstance().getPluginCfgData();
        AppLogger.getInstance().info(CLASS_NAME, "applyChanges", String.format("List version %d from %s and %s, session reporting %b",
                cfgData.getListVersion(), cfgData.remoteUrlGet(), cfgData.remoteFtpGet(), cfgData.sessionReportingGet()));
    }

    /**
     * The three getters must not return null, because Properties rejects null values and would
     * throw before the file is opened.
     */
    public void save(pluginCfgData cfgData) {
        Properties props = new Properties();
        props.setProperty("remoteurl", cfgData.remoteUrlGet());
        props.setProperty("remoteftp", cfgData.remoteFtpGet());
        props.setProperty("sessions", Boolean.toString(cfgData.sessionReportingGet()));
        Path file = file();
        // Creates the file or truncates an existing one; the null comment makes store write only
        // its timestamp line before the entries.
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            props.store(out, null);
        } catch (IOException e) {
            ErrorReporter.getInstance().reportError(CLASS_NAME, ErrorReporter.EventSeverity.GENERAL,
                    String.format("ERROR: Unable to save the list settings to %s. %s", file, e));
        }
    }

    /**
     * Resolved on every call, so the location always follows what
     * utilProductPaths.createPluginPath returns at that moment.
     */
    private static Path file() {
        return Paths.get(utilProductPaths.createPluginPath("listcfg.properties"));
    }
}
