/*
 * Builds predicates over CancellationToken jobs; descriptionEquals compares exactly and is
 * case-sensitive.
 */
package unnamed;

import java.util.function.Predicate;

/**
 * Predicates for searching the job queue.
 */
public final class JobPredicates {

    private JobPredicates() {
    }

    public static Predicate<CancellationToken> descriptionEquals(String description) {
        // A job without a description never matches.
        return job -> description.equals(job.getDescription());
    }
}
