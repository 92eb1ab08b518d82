/*
 * One shared holder of the wild-domain set, replaced whole by load.
 */
package unnamed;

import java.util.Set;

/**
 * The list archive's domains whose hits, and those of their sub-domains, are counted.
 */
public final class WildDomainHitList {
    private static final WildDomainHitList INSTANCE = new WildDomainHitList();

    /**
     * It is volatile, so a set published by load is seen whole by other threads; it starts empty.
     */
    private volatile Set<String> entries = Set.of();

    private WildDomainHitList() {
    }

    public static WildDomainHitList instance() {
        return INSTANCE;
    }

    public void load(Set<String> loaded) {
        // Set.copyOf gives an immutable copy and throws NullPointerException on a null set or
        // element.
        entries = Set.copyOf(loaded);
    }
}
