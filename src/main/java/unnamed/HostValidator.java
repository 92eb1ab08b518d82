/*
 * Two static checks: isValidHostname applies its own label pattern, and isValidDomain hands the
 * name to Guava's InternetDomainName.
 */
package unnamed;

import java.util.regex.Pattern;

import com.google.common.net.InternetDomainName;

/**
 * Syntax checks of host names (RFC 1123) and domain names.
 */
public final class HostValidator {

    /**
     * A label is one letter or digit alone, or up to 63 characters with hyphens allowed only
     * between the first and last.
     */
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    private HostValidator() {
    }

    /**
     * @return true for labels of letters, digits and inner hyphens, 1 to 63 characters each, joined
     *         by dots, 253 characters at most
     */
    public static boolean isValidHostname(String host) {
        if (host == null || host.isEmpty() || host.length() > 253) {
            return false;
        }
        // The limit -1 keeps empty labels, so "a..b", ".a" and a trailing dot all fail.
        for (String label : host.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidDomain(String host) {
        return host != null && InternetDomainName.isValid(host);
    }
}
