/*
 * Static helpers for domain lookup. domainParts strips a scheme, path, query, fragment and port
 * from its input and lists the host with its parent domains. MatchType tests a text against a
 * pattern by exact, prefix, suffix or substring match.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a URL or host name into the domains it is looked up under, and matches text by kind.
 */
public final class DomainParser {

    /**
     * How a pattern matches a text. A null text matches only ANY.
     */
    public enum MatchType {
        EXACT, STARTS_WITH, ENDS_WITH, CONTAINS, ANY;

        public boolean matches(final String pattern, final String arg) {
            // ANY is tested first, so it accepts even a null text.
            if (this == ANY) {
                return true;
            }
            if (arg == null) {
                return false;
            }
            return switch (this) {
                case EXACT -> arg.equals(pattern);
                case STARTS_WITH -> arg.startsWith(pattern);
                case ENDS_WITH -> arg.endsWith(pattern);
                // The default branch covers CONTAINS.
                default -> arg.contains(pattern);
            };
        }
    }

    private DomainParser() {
    }

    /**
     * Gives the host, lowercased, then each parent domain down to two labels: both
     * "http://www.example.com:8080/a" and "www.example.com" give www.example.com, example.com. An
     * IP address gives itself only.
     */
    public static List<String> domainParts(final String input) {
        final List<String> parts = new ArrayList<>();
        final String host = input.trim().toLowerCase(Locale.ENGLISH).replaceFirst("^[a-z][a-z0-9+.-]*://", "").split("[/?#:]", 2)[0];
        if (host.isEmpty()) {
            return parts;
        }
        parts.add(host);
        // Only digits and dots count as an IP address.
        if (!host.matches("[0-9.]+")) {
            // Each pass cuts at the next dot while one more dot follows, so a.b.example.com adds
            // b.example.com and example.com and stops; a host with one dot or none adds nothing.
            for (int dot = host.indexOf('.'); host.indexOf('.', dot + 1) > 0; dot = host.indexOf('.', dot + 1)) {
                parts.add(host.substring(dot + 1));
            }
        }
        return parts;
    }
}
