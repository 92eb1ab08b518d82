/*
 * Forwards URL list errors to the error reporter singleton, with "List" as the source and ERROR as
 * the severity.
 */
package wc.utils.logging;

import unnamed.ErrorReporter;

/**
 * Events of the URL list, sent to the error reporter.
 */
public final class loggingEvent {

    private loggingEvent() {
    }

    public static void listError(String message) {
        ErrorReporter.getInstance().reportError("List", ErrorReporter.EventSeverity.ERROR, message);
    }
}
