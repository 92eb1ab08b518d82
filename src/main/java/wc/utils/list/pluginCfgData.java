package wc.utils.list;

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
}
