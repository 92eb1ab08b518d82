/*
 * Shared through one instance. load replaces the whole set with an immutable copy, and volatile
 * lets readers see either the old set or the new one, complete.
 */
package unnamed;

import java.util.Set;

/**
 * The list archive's supplemental URLs.
 */
public final class SupplementalUrlList {
    private static final SupplementalUrlList INSTANCE = new SupplementalUrlList();

    private volatile Set<String> entries = Set.of();

    private SupplementalUrlList() {
    }

    public static SupplementalUrlList instance() {
        return INSTANCE;
    }

    public void load(Set<String> loaded) {
        // Set.copyOf throws NullPointerException for a null set or a null element.
        entries = Set.copyOf(loaded);
    }
}
