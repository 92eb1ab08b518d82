/*
 * Singleton that gathers blocked serial numbers and tunnelled sites from XML files inside a list
 * archive, parsed by SiteListParser, into concurrent sets. Loading only adds, so entries from
 * earlier loads stay.
 */
package unnamed;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wc.utils.war.warFileHandler;

/**
 * The side lists of the list archive: the blocked serial numbers (&lt;base&gt;/Data/blockedSerials.xml,
 * &lt;serial&gt; elements), which may not use the list, and the tunnelled sites
 * (&lt;base&gt;/Data/tunnelledSites.xml, &lt;site&gt; elements).
 */
public final class ListFileLoader {
    private static final ListFileLoader INSTANCE = new ListFileLoader();

    private final Set<String> blockedSerials = ConcurrentHashMap.newKeySet();
    private final Set<String> tunnelledSites = ConcurrentHashMap.newKeySet();

    private ListFileLoader() {
    }

    public static ListFileLoader instance() {
        return INSTANCE;
    }

    public void loadSerials(warFileHandler war, String basePath) throws IOException {
        // Duplicates collapse in the set; a parse failure throws before addAll, so nothing from
        // that file is added.
        blockedSerials.addAll(SiteListParser.elements(war, basePath + "/Data/blockedSerials.xml", "serial"));
    }

    public void loadTunnelledSites(warFileHandler war, String basePath) throws IOException {
        tunnelledSites.addAll(SiteListParser.elements(war, basePath + "/Data/tunnelledSites.xml", "site"));
    }

    public boolean isSerialBlocked(String serial) {
        // A null serial is never blocked, and surrounding whitespace is ignored.
        return serial != null && blockedSerials.contains(serial.trim());
    }
}
