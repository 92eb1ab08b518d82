/*
 * Holds the archive's counted domains as an immutable set; load swaps in a copy, and the volatile
 * field lets other threads see the new set whole.
 */
package unnamed;

import java.util.Set;

/**
 * The list archive's domains whose hits are counted.
 */
public final class DomainHitList {
    private static final DomainHitList INSTANCE = new DomainHitList();

    private volatile Set<String> entries = Set.of();

    private DomainHitList() {
    }

    public static DomainHitList instance() {
        return INSTANCE;
    }

    public void load(Set<String> loaded) {
        entries = Set.copyOf(loaded);
    }
}
