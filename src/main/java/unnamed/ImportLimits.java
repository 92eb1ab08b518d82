/*
 * An immutable holder for two optional record limits, where null means unset. Check the has
 * methods before unboxing the getters, because unboxing a null Long throws NullPointerException.
 */
package unnamed;

/**
 * The least and most records an import keeps (wc.import.limit.lower and wc.import.limit.upper); a
 * limit that is not set is not applied.
 */
public class ImportLimits {

    private final Long lowerLimit;
    private final Long upperLimit;

    /**
     * Either argument may be null.
     */
    public ImportLimits(Long lowerLimit, Long upperLimit) {
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
    }

    public boolean hasLowerLimit() {
        return null != lowerLimit;
    }

    public boolean hasUpperLimit() {
        return null != upperLimit;
    }

    public Long getLowerLimit() {
        return lowerLimit;
    }

    public Long getUpperLimit() {
        return upperLimit;
    }
}
