/*
 * Wraps the cancellation tokens of the queue jobs that a search matched.
 */
package unnamed;

import java.util.List;


/**
 * The jobs of the queue that a search matched, in queue order.
 */
public class QueueSearchResult {

    private final List<CancellationToken> matches;

    public QueueSearchResult(List<CancellationToken> matches) {
        // The list is kept and returned as given, not copied.
        this.matches = matches;
    }

    public boolean hasMatches() {
        // A null list throws NullPointerException here.
        return !matches.isEmpty();
    }

    public List<CancellationToken> getMatches() {
        return matches;
    }
}
