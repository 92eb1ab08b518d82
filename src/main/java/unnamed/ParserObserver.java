/*
 * Callback for parse progress and the parse's final result.
 */
package unnamed;

/**
 * Told of a parse's progress and of its end.
 */
public interface ParserObserver {

    enum Outcome { COMPLETE, CANCELLED, FAILED }

    void parseProgress(ParserObservation parserObservation);

    /**
     * The success flag and the Outcome are passed separately, together with the last observation.
     */
    void parseComplete(boolean parsed, Outcome reason, ParserObservation finalParserObservation);
}
