/*
 * Sends server events to the shared AppLogger with the source and the severity's name. report
 * picks the log level from the severity, while warning and error always log at their own level.
 * The remaining methods only forward to one of these.
 */
package unnamed;

/**
 * Reports events of the server, each with its source and severity, to the application log.
 */
public final class ErrorReporter {

    public enum EventSeverity { DEFAULT, INFO, WARNING, ERROR, GENERAL, IMPORT, METRIC }

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(String source, EventSeverity severity, String message) {
        // Only ERROR and WARNING keep their level; INFO, IMPORT, METRIC and the rest log as INFO.
        AppLogger.Level level = switch (severity) {
            case ERROR -> AppLogger.Level.ERROR;
            case WARNING -> AppLogger.Level.WARNING;
            default -> AppLogger.Level.INFO;
        };
        AppLogger.getInstance().write(level, source, severity.name(), message);
    }

    public void reportInfo(String source, EventSeverity severity, String message) {
        report(source, severity, message);
    }

    public void info(String source, EventSeverity severity, String message) {
        report(source, severity, message);
    }

    public void warning(String source, EventSeverity severity, String message) {
        AppLogger.getInstance().write(AppLogger.Level.WARNING, source, severity.name(), message);
    }

    public void error(String source, EventSeverity severity, String message) {
        // The level stays ERROR whatever the severity, so an IMPORT event is logged as an error
        // with IMPORT passed alongside.
        AppLogger.getInstance().write(AppLogger.Level.ERROR, source, severity.name(), message);
    }

    public void reportError(String source, EventSeverity severity, String message) {
        error(source, severity, message);
    }

    public void reportFailure(String source, EventSeverity severity, String message) {
        error(source, severity, message);
    }
}
