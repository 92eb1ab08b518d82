/*
 * One shared logger in which every level check and write goes through isEnabled. isEnabled reads
 * the level property on each call, so a change takes effect at once. Many method names are
 * aliases: info and log both write INFO, and every stack-trace helper writes the trace at ERROR
 * through exception. write is the only place where lines are formatted and stored.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import wc.utils.utilProductPaths;

/**
 * The application log. Each line goes to the console and to logs/server.log in the product
 * directory. The level comes from the system property "wc.log.level" (TRACE, DEBUG, INFO,
 * WARNING, ERROR) and defaults to INFO.
 */
public final class AppLogger {

    public enum Level { TRACE, DEBUG, INFO, WARNING, ERROR }

    private static final AppLogger INSTANCE = new AppLogger();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private AppLogger() {
    }

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        // printStackTrace includes the causes, so the text holds the whole chain.
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private Level getLevel() {
        // The property must name one of the levels, in any case; any other value makes
        // Level.valueOf throw IllegalArgumentException on every check.
        return Level.valueOf(System.getProperty("wc.log.level", "INFO").toUpperCase());
    }

    public boolean isEnabled(Level level) {
        // Levels compare by declaration order; with the level set to WARNING, INFO is below it and
        // disabled, while WARNING and ERROR pass.
        return level.compareTo(getLevel()) >= 0;
    }

    public boolean isEnabled() {
        // Like isLogEnabled, this checks INFO, the level that log and info write at.
        return isInfoEnabled();
    }

    public boolean isLogEnabled() {
        return isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return isEnabled(Level.TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    public boolean isWarningEnabled() {
        return isEnabled(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return isEnabled(Level.ERROR);
    }

    public void trace(String source, String method, String message) {
        write(Level.TRACE, source, method, message);
    }

    public void debug(String source, String method, String message) {
        write(Level.DEBUG, source, method, message);
    }

    public void log(String source, String method, String message) {
        write(Level.INFO, source, method, message);
    }

    public void info(String source, String method, String message) {
        write(Level.INFO, source, method, message);
    }

    public void warning(String source, String method, String message) {
        write(Level.WARNING, source, method, message);
    }

    public void error(String source, String method, String message) {
        write(Level.ERROR, source, method, message);
    }

    public void exception(String source, String method, Throwable t) {
        write(Level.ERROR, source, method, getStackTrace(t));
    }

    public void errorStackTrace(String source, String method, Throwable t) {
        exception(source, method, t);
    }

    public void logException(String source, String method, Throwable t) {
        exception(source, method, t);
    }

    public void logStackTrace(String source, String method, Throwable t) {
        exception(source, method, t);
    }

    public void logThrowable(String source, String method, Throwable t) {
        exception(source, method, t);
    }

    /**
     * Writes one line at the level given, when that level is enabled.
     */
    public synchronized void write(Level level, String source, String method, String message) {
        // Disabled levels return before any formatting, so a caller's own isXEnabled test only
        // saves building the message.
        if (!isEnabled(level)) {
            return;
        }
        // %-7s pads the level to the width of WARNING, which keeps messages aligned. The method is
        // synchronized so that lines from different threads don't mix in the file.
        String line = String.format("%s %-7s [%s.%s] %s", LocalDateTime.now().format(STAMP), level, source, method, message);
        System.out.println(line);
        // The path is resolved on each write and its directory created if missing, so deleting the
        // logs folder at run time doesn't stop logging.
        Path file = Paths.get(utilProductPaths.createLogsPath("server.log"));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A file failure is reported on stderr and not thrown; the console line has already
            // been printed.
            System.err.println("Unable to write to log file " + file + ": " + e);
        }
    }
}
