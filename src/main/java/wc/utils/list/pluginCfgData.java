/*
 * Keeps the list plugin's settings in volatile fields, so a value set by one thread is seen by the
 * others. The list version comes from the download URL, and the archive path from the plugin's
 * data directory.
 */
package wc.utils.list;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The URL list plugin's settings.
 */
public class pluginCfgData {

    /**
     * Finds a path segment made of /v, one or more digits and a slash.
     */
    private static final Pattern URL_VERSION = Pattern.compile("/v(\\d+)/");

    /**
     * The version of the list the plugin reads; from version 10 on the list drives the web
     * sessions.
     */
    private volatile int listVersion = 10;
    private volatile boolean sessionReporting;
    private volatile String remoteUrl = "";
    private volatile String remoteFtp = "";

    /**
     * @return the version that the list's download URL names ("/v9/"), else 10
     */
    public int getListVersion() {
        Matcher version = URL_VERSION.matcher(remoteUrl);
        // For a download URL ending in /v9/list.war this gives 9. With no such segment, as with
        // the initial empty URL, it gives listVersion, which starts at 10. Digits too many for an
        // int throw NumberFormatException.
        return version.find() ? Integer.parseInt(version.group(1)) : listVersion;
    }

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
     * @return the HTTP URL the list is downloaded from
     */
    public String remoteUrlGet() {
        return remoteUrl;
    }

    public void remoteUrlSet(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * @return the FTP URL the list is downloaded from
     */
    public String remoteFtpGet() {
        return remoteFtp;
    }

    public void remoteFtpSet(String remoteFtp) {
        this.remoteFtp = remoteFtp;
    }

    /**
     * @return the list archive the plugin loads, &lt;plugin&gt;/data/data.war
     */
    public String listFilenameGet() {
        // The directory is asked of nativeListPluginV7 on every call; only the file name is fixed.
        return Paths.get(nativeListPluginV7.dataDir(), "data.war").toString();
    }
}
