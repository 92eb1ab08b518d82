/*
 * Keeps one analysis run's outcome only to print it: toString renders every field, and a null
 * field prints as "null". The collection and map are stored as given, not copied, so later changes
 * by the caller show in toString.
 */
package unnamed;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;

/**
 * The outcome of one session analysis, the details of its health record.
 */
public final class SessionAnalysisResult {

    private final Collection<String> applications;
    private final long sessions;
    private final Throwable error;
    private final Map<String, String> errors;
    private final Duration elapsed;

    public SessionAnalysisResult(Collection<String> applications, long sessions, Throwable error,
                                 Map<String, String> errors, Duration elapsed) {
        this.applications = applications;
        this.sessions = sessions;
        this.error = error;
        this.errors = errors;
        this.elapsed = elapsed;
    }

    @Override
    public String toString() {
        return "SessionAnalysisResult{applications=" + applications + ", sessions=" + sessions + ", error=" + error
                + ", errors=" + errors + ", elapsed=" + elapsed + '}';
    }
}
