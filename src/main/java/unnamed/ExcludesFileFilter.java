/*
 * Reads the excludes file into four lower-cased sets, and accept tests each record's fields
 * against them. flush rereads the file when reload is on, so accept and flush share these sets.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Drops the records excluded by the excludes file: its DOMAIN= (the domain and its subdomains),
 * IP=, LOGIN= ("user") and AGENT= ("useragent") lines. The file is read when the filter is made and,
 * when reload is set, again at each flush; a missing file excludes nothing.
 */
public class ExcludesFileFilter implements RecordPopulator {

    private final Path file;
    private final boolean reload;
    private final Set<String> domains = new HashSet<>();
    private final Set<String> ips = new HashSet<>();
    private final Set<String> logins = new HashSet<>();
    private final Set<String> agents = new HashSet<>();

    public ExcludesFileFilter(Path file, boolean reload) {
        this.file = file;
        this.reload = reload;
        read();
    }

    private void read() {
        // The order of this list must match the order of the kind names below, because a kind's
        // index picks its set.
        List<Set<String>> all = List.of(domains, ips, logins, agents);
        // Clearing first makes a reload drop entries that were removed from the file.
        // Files.readAllLines fails before any line is added, so a read error leaves every set
        // empty.
        all.forEach(Set::clear);
        try {
            for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                int eq = line.indexOf('=');
                int kind = eq < 0 ? -1 : List.of("DOMAIN", "IP", "LOGIN", "AGENT").indexOf(line.substring(0, eq).trim());
                if (kind >= 0) all.get(kind).add(line.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            AppLogger.getInstance().error("ExcludesFileFilter", "read", "Reading " + file + ". " + e);
        }
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        // Field values are lower-cased to compare with the lower-cased entries, and a missing
        // field becomes "".
        String domain = field(record, "domain");
        // A record is kept only when none of its IP, user and user agent is listed and no domain
        // entry matches its domain.
        return !ips.contains(field(record, "ip")) && !logins.contains(field(record, "user")) && !agents.contains(field(record, "useragent"))
                && domains.stream().noneMatch(d -> WildcardMatcher.getInstance().apply(d, domain));
    }

    private static String field(HttpRequest2 record, String name) {
        Object value = record.getFields().get(name);
        return null == value ? "" : value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public void flush() {
        if (reload) read();
    }
}
