/*
 * Replaces user names by numbered aliases; the numbering is kept per instance.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Shows each user as "User N", N counting the users in the order they first appear, so a user
 * keeps one name throughout a report.
 */
public class AnonymousUsernameFormatter implements Function<String, String> {

    private final Map<String, Integer> users = new HashMap<>();

    @Override
    public synchronized String apply(String user) {
        // The size is read before the user is inserted, so the first user gets 1; the method is
        // synchronized because the map is a plain HashMap.
        return "User " + users.computeIfAbsent(user, u -> users.size() + 1);
    }
}
