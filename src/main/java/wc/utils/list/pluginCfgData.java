package wc.utils.list;

import java.nio.file.Paths;

/**
 * The URL list plugin's settings.
 */
public class pluginCfgData {

    /**
     * The version of the list the plugin reads; from version 10 on the list drives the web
     * sessions.
     */
    private volatile int listVersion = 10;

    public int getListVersion() {
        return listVersion;
    }

    private volatile boolean sessionReporting;

    /**
     * @return true when reports are made from web sessions (the session reports) rather than hits
     */
    public boolean sessionReportingGet() {
        return sessionReporting;
    }

    public void sessionReportingSet(boolean sessionReporting) {
        this.sessionReporting = sessionReporting;
    }

    /**
     * @return the list archive the plugin loads, &lt;plugin&gt;/data/data.war
     */
    public String listFilenameGet() {
        return Paths.get(nativeListPluginV7.dataDir(), "data.war").toString();
    }
}
