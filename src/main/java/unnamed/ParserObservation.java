/*
 * Immutable snapshot of a parse's progress. Only the fraction is exposed by a getter; the record
 * count is shown only through toString.
 */
package unnamed;

/**
 * How far a parse is: the fraction of the source read (0 to 1) and the records read so far.
 */
public class ParserObservation {

    private final double progress;
    private final long records;

    public ParserObservation(double progress, long records) {
        this.progress = progress;
        this.records = records;
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        // Formatted with the default locale, so 0.5 gives "0.50" with a dot or a comma as that
        // locale's decimal separator.
        return String.format("progress=%.2f, records=%d", progress, records);
    }
}
