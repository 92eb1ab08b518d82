/*
 * One shared, stateless matcher, reached through getInstance.
 */
package unnamed;

/**
 * Matches a host that equals the key, ignoring case.
 */
public final class ExactMatcher {

    private static final ExactMatcher INSTANCE = new ExactMatcher();

    public static ExactMatcher getInstance() {
        return INSTANCE;
    }

    public boolean apply(String key, String value) {
        // A null key never matches, and a null value makes equalsIgnoreCase return false.
        return null != key && key.equalsIgnoreCase(value);
    }
}
