/*
 * Keeps only a numbered window of records when limited. Every record is counted from 1 since the
 * last flush, and a missing limit leaves that side open.
 */
package unnamed;

import java.util.Optional;

/**
 * The import limit of cloud and hosted servers: when limited, only the records counted from the
 * lower limit up to the upper limit are kept. The count starts again at each flush.
 */
public class RecordLimitFilter implements RecordPopulator {

    private final boolean limited;
    private Optional<Long> lowerLimit = Optional.empty();
    private Optional<Long> upperLimit = Optional.empty();
    /**
     * Counts every record, whether or not limiting is on.
     */
    private long count;

    public RecordLimitFilter(boolean limited) {
        this.limited = limited;
    }

    /**
     * Returns this so the two limit setters can be chained.
     */
    public RecordLimitFilter setLowerLimit(Optional<Long> lowerLimit) {
        this.lowerLimit = lowerLimit;
        return this;
    }

    public RecordLimitFilter setUpperLimit(Optional<Long> upperLimit) {
        this.upperLimit = upperLimit;
        return this;
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        count++;
        // The count is raised first, so the first record is 1; with lower 11 and upper 20, records
        // 11 to 20 pass and 1 to 10 and 21 onward are dropped. With limited false, every record
        // passes.
        return !limited || (lowerLimit.map(l -> count >= l).orElse(true) && upperLimit.map(u -> count <= u).orElse(true));
    }

    @Override
    public void flush() {
        // A flush restarts the numbering, so the next record is 1 again.
        count = 0;
    }
}
