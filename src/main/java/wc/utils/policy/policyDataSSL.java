/*
 * Reads an SSL inspection policy once into three sets, with hosts and users lowercased, and
 * decides per connection whether to inspect it. A connection is inspected only when its category
 * is listed, its user is not excluded, and neither its host nor any parent domain of that host is
 * excluded. A missing key gives an empty set, so an empty policy never inspects.
 */
package wc.utils.policy;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An SSL inspection policy: {"categories":[category..], "excludedhosts":["host"..],
 * "excludedusers":["user"..]}. Connections to the categories it names are inspected, except to
 * its excluded hosts (and their subdomains) and for its excluded users.
 */
public class policyDataSSL {

    private final Set<Integer> categories = new HashSet<>();
    private final Set<String> excludedHosts = new HashSet<>();
    private final Set<String> excludedUsers = new HashSet<>();

    public policyDataSSL(JSONObject policy) {
        for (final Object category : policy.optJSONArray("categories", new JSONArray())) {
            categories.add(((Number) category).intValue());
        }
        for (final Object host : policy.optJSONArray("excludedhosts", new JSONArray())) {
            excludedHosts.add(host.toString().toLowerCase(Locale.ROOT));
        }
        for (final Object user : policy.optJSONArray("excludedusers", new JSONArray())) {
            excludedUsers.add(user.toString().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * The category and user tests come first, so excluded hosts are only walked for connections
     * that could otherwise be inspected.
     */
    public boolean isInspect(String user, String host, int category) {
        if (!categories.contains(category) || excludedUsers.contains(user.toLowerCase(Locale.ROOT))) {
            return false;
        }
        // The loop strips one label per pass. For "A.b.Example.com" it tries "a.b.example.com",
        // then "b.example.com", "example.com" and "com", and it returns false at the first
        // excluded name. An excluded "com" therefore exempts every host under it, and an empty
        // host skips the loop.
        for (String name = host.toLowerCase(Locale.ROOT); !name.isEmpty();
                name = name.contains(".") ? name.substring(name.indexOf('.') + 1) : "") {
            if (excludedHosts.contains(name)) {
                return false;
            }
        }
        return true;
    }
}
