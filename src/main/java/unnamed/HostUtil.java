/*
 * A static normalize that lower-cases and trims a host, drops a port and drops a trailing dot; the
 * host must not be null, since trim is called on it.
 */
package unnamed;

import java.util.Locale;

/**
 * Host names in one form: lower case, without a port or a trailing dot.
 */
public final class HostUtil {

    private HostUtil() {
    }

    public static String normalize(String host) {
        String result = host.trim().toLowerCase(Locale.ROOT);
        final int colon = result.lastIndexOf(':');
        // The port is cut only when the last colon is the only colon and no ']' follows it.
        // Example: "Host.Example.:8080" becomes "host.example." here and "host.example" after the
        // dot step. "::1" and "[::1]:80" keep their colons because they have more than one.
        if (colon > 0 && result.indexOf(']', colon) < 0 && result.indexOf(':') == colon) {
            result = result.substring(0, colon);
        }
        return result.endsWith(".") ? result.substring(0, result.length() - 1) : result;
    }
}
