/*
 * Loads server.properties and answers setting lookups. load reads the file, copies its entries
 * into system properties where they are unset and publishes a new shared instance. Every getter
 * goes through getProperty, which tries a system property, then the file, then the default. The
 * static State and ProductInfo objects read the current instance at each call, so they follow a
 * reload, while code holding an older instance keeps its old settings.
 */
package wc.cf.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.ImportLimits;
import unnamed.ProxyRequestFilter;
import unnamed.WildcardMatcher;
import unnamed.InterfacePorts;
import wc.utils.utilBlockedContentGroupInfo;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfilesManager;

/**
 * The master configuration: &lt;product root&gt;/server.properties. Its entries also become
 * system properties, where these are not set already, since the server's parts read their
 * settings from there.
 */
public final class cfsCfgMaster {

    private static final String CLASS_NAME = "cfsCfgMaster";

    /**
     * Starts with empty settings, so before load every getter gives system properties or defaults.
     * It is volatile so that a reload is seen by other threads.
     */
    public static volatile cfsCfgMaster instance = new cfsCfgMaster(new Properties());

    /**
     * The server's running state, and the proxy's mode from the settings.
     */
    public static final State state = new State();

    /**
     * The configured log sources.
     */
    public static final xmlLogfilesManager xmgr = new xmlLogfilesManager();

    public static final ProductInfo productInfo = new ProductInfo();

    /**
     * The file's entries, fixed for this instance; a reload makes a new instance instead of
     * changing them.
     */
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
        // A missing file leaves the settings empty, and the instance is still replaced.
        if (Files.exists(file)) {
            // Properties.load with a Reader decodes the file as UTF-8, not the ISO-8859-1 that the
            // stream form assumes.
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
        for (String key : settings.stringPropertyNames()) {
            // A property that is already set, such as one given on the command line, wins over the
            // file and is left as it is.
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
        // parseBoolean is true only for "true" in any case; any other text, such as "yes", gives
        // false.
        return Boolean.parseBoolean(getProperty("wc.server.cloud", "false"));
    }

    public String getProperty(String key, String defaultValue) {
        // For a key set to 1 on the command line and 2 in the file, the result is 1. Because load
        // copies unset entries into system properties, file values usually come back through the
        // system lookup.
        return System.getProperty(key, settings.getProperty(key, defaultValue));
    }

    /**
     * @return true when the proxy asks for Basic authentication (wc.proxy.auth)
     */
    public boolean isProxyAuthEnabled() {
        return Boolean.parseBoolean(getProperty("wc.proxy.auth", "false"));
    }

    public String getProxyAuthUser() {
        return getProperty("wc.proxy.auth.user", "");
    }

    public String getProxyAuthPassword() {
        return getProperty("wc.proxy.auth.password", "");
    }

    /**
     * @return the base URL of the coaching page (wc.proxy.coach.url)
     */
    public String getCoachUrl() {
        return getProperty("wc.proxy.coach.url", "");
    }

    /**
     * @return extra text for the block page (wc.proxy.blockpage.extra)
     */
    public String getBlockPageExtra() {
        return getProperty("wc.proxy.blockpage.extra", "");
    }

    /**
     * @return the proxy's port in transparent (AP) mode (wc.proxy.ap.port)
     */
    public int getApProxyPort() {
        // Unset gives 8080; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(getProperty("wc.proxy.ap.port", "8080"));
    }

    /**
     * @return the admin interface's port (wc.interface.port)
     */
    public int getInterfacePort() {
        return Integer.parseInt(getProperty("wc.interface.port", "9191"));
    }

    /**
     * @return the admin interface's ports (wc.interface.port, wc.interface.port.secondary)
     */
    public InterfacePorts getInterfacePorts() {
        // With neither setting, the ports are 9191 and 9090.
        return new InterfacePorts(getInterfacePort(), Integer.parseInt(getProperty("wc.interface.port.secondary", "9090")));
    }

    public static final class State {

        /**
         * It is volatile because one thread sets it and others read it.
         */
        private volatile boolean ready;

        private State() {
        }

        /**
         * @return true once the server has started
         */
        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        /**
         * @return true when the proxy runs transparently (AP mode, wc.proxy.ap)
         */
        public boolean isAp() {
            return Boolean.parseBoolean(instance.getProperty("wc.proxy.ap", "false"));
        }

        /**
         * @return true when the admin interface is on its default ports 9191 and 9090
         *         (wc.interface.default)
         */
        public boolean usesDefaultInterface() {
            // Unset counts as true.
            return Boolean.parseBoolean(instance.getProperty("wc.interface.default", "true"));
        }

        /**
         * @return where a licence excess is notified (wc.license.notify)
         */
        public String getLicenseSetting() {
            return instance.getProperty("wc.license.notify", "");
        }
    }

    /**
     * The server's fixed configuration.
     */
    public static final Config config = new Config();

    public static final class Config {

        /**
         * @return the predefined content groups of content-groups.json
         */
        public Iterator<utilBlockedContentGroupInfo> getContentGroups() {
            List<utilBlockedContentGroupInfo> groups = new ArrayList<>();
            // The resource is read anew on each call, so each call builds a new list.
            try (InputStream in = cfsCfgMaster.class.getResourceAsStream("/content-groups.json")) {
                JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject group = list.getJSONObject(i);
                    // Each object needs index, name and content, or org.json throws; each content
                    // item becomes its string form.
                    groups.add(new utilBlockedContentGroupInfo(group.getInt("index"), group.getString("name"),
                            group.getJSONArray("content").toList().stream().map(Object::toString).toList()));
                }
            } catch (IOException e) {
                // An I/O failure is rethrown unchecked, so callers need no throws clause.
                throw new UncheckedIOException(e);
            }
            return groups.iterator();
        }
    }

    /**
     * @return true when mail subjects begin with the server's name (wc.mail.servername)
     */
    public boolean emailServerNameGet() {
        return Boolean.parseBoolean(getProperty("wc.mail.servername", "false"));
    }

    public String getServerName() {
        // When wc.server.name is unset, the name is the product name and version: "Reporter 1.0".
        return getProperty("wc.server.name", productInfo.getProductName() + " " + productInfo.getVersion());
    }

    /**
     * @return true when a failed import is mailed to the administrator (wc.mail.importfailure)
     */
    public boolean isImportFailureEmailEnabled() {
        return Boolean.parseBoolean(getProperty("wc.mail.importfailure", "false"));
    }

    /**
     * @return the least and most records an import keeps (wc.import.limit.lower, .upper)
     */
    public ImportLimits getImportLimits() {
        String lower = getProperty("wc.import.limit.lower", null);
        String upper = getProperty("wc.import.limit.upper", null);
        // An unset bound is passed as null; a non-numeric one throws NumberFormatException.
        return new ImportLimits(null == lower ? null : Long.valueOf(lower), null == upper ? null : Long.valueOf(upper));
    }

    /**
     * @return the filter that keeps only the CONNECT records to the hosts of wc.import.connect.include
     *         (comma-separated, '*' as a wildcard); all when it is empty
     */
    public ProxyRequestFilter getIncludeConnectFilter() {
        // The host list is read once here, so a filter keeps the hosts of the moment it was made.
        List<String> hosts = hosts("wc.import.connect.include");
        // Non-CONNECT records always pass, and an empty list passes every record. Otherwise, with
        // *.b.c listed, a CONNECT to a.b.c passes and one to d.e is dropped.
        return req -> !req.isConnect() || hosts.isEmpty() || hosts.stream().anyMatch(h -> WildcardMatcher.getInstance().apply(h, req.getHost()));
    }

    /**
     * @return the filter that drops the CONNECT records to the hosts of wc.import.connect.exclude
     */
    public ProxyRequestFilter getExcludeConnectFilter() {
        List<String> hosts = hosts("wc.import.connect.exclude");
        // An empty list drops nothing, since noneMatch over no hosts is true.
        return req -> !req.isConnect() || hosts.stream().noneMatch(h -> WildcardMatcher.getInstance().apply(h, req.getHost()));
    }

    private List<String> hosts(String key) {
        // "a, ,b" gives a and b. An empty setting gives one empty entry, which is filtered out, so
        // the list is empty.
        return Arrays.stream(getProperty(key, "").split(",")).map(String::trim).filter(h -> !h.isEmpty()).toList();
    }

    /**
     * The product's name, version and display name, and whether it is hosted (wc.server.hosted).
     */
    public static final class ProductInfo {

        public String getProductName() {
            return "Reporter";
        }

        public String getVersion() {
            return "1.0";
        }

        public String getDisplayName() {
            return "Web-Traffic Reporter";
        }

        public boolean isHosted() {
            // Reads the current instance on each call, so it follows a reload.
            return Boolean.parseBoolean(instance.getProperty("wc.server.hosted", "false"));
        }
    }
}
