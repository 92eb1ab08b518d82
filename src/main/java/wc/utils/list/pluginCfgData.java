package wc.utils.list;

/**
 * The URL list plugin's settings.
 */
public class pluginCfgData {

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
}
