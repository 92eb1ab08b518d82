/*
 * One shared, stateless matcher of hosts against keys, both lower-cased with the root locale; null
 * for either gives false.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Matches a host against a key with '*' wildcards; a key without one matches the host and its
 * subdomains, ignoring case.
 */
public final class WildcardMatcher {

    private static final WildcardMatcher INSTANCE = new WildcardMatcher();

    public static WildcardMatcher getInstance() {
        return INSTANCE;
    }

    public boolean apply(String key, String value) {
        if (null == key || null == value) return false;
        String k = key.toLowerCase(Locale.ROOT);
        String v = value.toLowerCase(Locale.ROOT);
        // Pattern.quote wraps the key in \Q...\E, and each * becomes \E.*\Q, so only * acts as a
        // wildcard and the whole host must match. Since .* may be empty, *.b.c matches both a.b.c
        // and .b.c.
        if (k.contains("*")) return Pattern.matches(Pattern.quote(k).replace("*", "\\E.*\\Q"), v);
        // The dot before the key means b.c matches b.c and a.b.c but not ab.c.
        return v.equals(k) || v.endsWith("." + k);
    }
}
