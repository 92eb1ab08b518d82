/*
 * Sends the older channel calls to the application log singleton. Each ...Ready method reports
 * whether its channel's level is enabled, and each write method passes source, method and message
 * through at that level. Error maps to ERROR, medium and minimum both map to INFO, and debug and
 * proxy both map to DEBUG, so the log level alone cannot tell pmed output from pmin output. A
 * caller can test the matching ...Ready method before it builds a costly message. The facade keeps
 * no state of its own, and its one instance is created when the class loads.
 */
package wc.utils.logging;

import unnamed.AppLogger;
import unnamed.AppLogger.Level;

/**
 * The older logging facade: error, medium, minimum, debug and proxy channels, written through
 * the application log.
 */
public final class logging {

    private static final logging INSTANCE = new logging();

    /**
     * Private, so getInstance always returns the eager INSTANCE.
     */
    private logging() {
    }

    public static logging getInstance() {
        return INSTANCE;
    }

    public boolean perrReady() {
        return AppLogger.getInstance().isEnabled(Level.ERROR);
    }

    public boolean pmedReady() {
        return AppLogger.getInstance().isEnabled(Level.INFO);
    }

    public boolean pminReady() {
        return AppLogger.getInstance().isEnabled(Level.INFO);
    }

    public boolean pdebugReady() {
        return AppLogger.getInstance().isEnabled(Level.DEBUG);
    }

    public boolean pproxyReady() {
        return AppLogger.getInstance().isEnabled(Level.DEBUG);
    }

    public void perr(String source, String method, String message) {
        AppLogger.getInstance().write(Level.ERROR, source, method, message);
    }

    /**
     * The throwable goes to the logger's exception method rather than write, so no level is chosen
     * here.
     */
    public void perrStackTrace(String source, String method, Throwable t) {
        AppLogger.getInstance().exception(source, method, t);
    }

    public void pmed(String source, String method, String message) {
        AppLogger.getInstance().write(Level.INFO, source, method, message);
    }

    public void pmin(String source, String method, String message) {
        AppLogger.getInstance().write(Level.INFO, source, method, message);
    }

    public void pdebug(String source, String method, String message) {
        AppLogger.getInstance().write(Level.DEBUG, source, method, message);
    }

    public void pproxy(String source, String method, String message) {
        AppLogger.getInstance().write(Level.DEBUG, source, method, message);
    }
}
