/*
 * Builds an anonymous RecordSource, named after the path of the context's file. Its readRecords
 * takes parsed records from the chosen parser until the control is stopped or the input ends.
 */
package unnamed;

import wc.reporter.parser.LogfileConfiguration;

/**
 * Makes the record source of a text log: a LogfileParser (a MultilineTextParser for a multi-line
 * format) reads it one record at a time; a line that does not parse is skipped.
 */
public final class RecordSources {

    private RecordSources() {
    }

    public static RecordSource create(LogfileConfiguration configuration, ParserContext context) {
        LogfileParser parser = null == configuration.multiLineConfigGet() ? new LogfileParser(configuration, context)
                : new MultilineTextParser(configuration, context);
        return new RecordSource(context.getFile().getPath()) {
            @Override
            protected void readRecords() throws LogParseException {
                while (!getControl().isStopped()) {
                    try {
                        emit(parser.readAndParseSingle());
                    } catch (ReadLineException end) {
                        return;
                    } catch (LogParseException e) {
                        // A parse error that has a source is skipped. One without a source is
                        // rethrown, so run reports a failure.
                        if (null == e.getSource()) throw e;
                    }
                }
            }
        };
    }
}
