/*
 * Keeps a set of URL strings that can be saved to a file with one entry per line and read back
 * from it. load merges the file's lines into the set, test answers membership, add inserts an
 * entry, and save writes the set back or deletes the file when the set is empty. The intended
 * order is load, then test and add, then save. Failures to read, write or delete are logged and
 * reported, never thrown to the caller.
 */
package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import unnamed.ErrorReporter.EventSeverity;

public class RepeatUrlsList implements Predicate<String> {

    private static final String LOG_NAME = "RepeatUrlsList";

    private final String filePath;
    /**
     * Sorted set: duplicates collapse, and save and toString list entries in sorted order.
     */
    private final Set<String> urls = new TreeSet<>();

    public RepeatUrlsList(String filePath) {
        this.filePath = filePath;
    }

    public void load() {
        final String methodName = "init";
        try {
            Path path = Paths.get(filePath);
            // A missing file is not an error; the set stays as it was.
            if (Files.exists(path)) {
                // Lines are added to what is already in the set rather than replacing it, and each
                // line is kept exactly as read, including a blank line as an empty string.
                Files.readAllLines(path).stream().forEach(urls::add);
            }
        } catch (IOException e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Unable to load repeat urls list from %s. %s", filePath, e));
            }
            ErrorReporter.getInstance().reportFailure(LOG_NAME, EventSeverity.ERROR, String.format("ERROR: Unable to load repeat urls list from %s. %s", filePath, e));
        }
    }

    @Override
    public boolean test(String url) {
        // Exact string match, with no trimming or case folding.
        return urls.contains(url);
    }

    public void add(String url) {
        urls.add(url);
    }

    public void save() {
        final String methodName = "save";
        // An empty set deletes the file, so the next load starts empty.
        if (urls.isEmpty()) {
            // Remove file
            try {
                Files.deleteIfExists(Paths.get(filePath));
            } catch (IOException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Unable to delete repeat urls list file %s. %s", filePath, e));
                }
                ErrorReporter.getInstance().reportFailure(LOG_NAME, EventSeverity.ERROR, String.format("ERROR: Unable to delete repeat urls list file %s. %s", filePath, e));
            }
        } else {
            // Save
            try (FileWriter writer = new FileWriter(filePath)) {
                for (String url : urls) {
                    writer.write(url);
                    writer.write("\n");
                }
            } catch (IOException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_NAME, methodName, String.format("ERROR: Unable to write repeat urls list (%d) to %s. %s", urls.size(), filePath, e));
                }
                ErrorReporter.getInstance().reportFailure(LOG_NAME, EventSeverity.ERROR, String.format("ERROR: Unable to write repeat urls list (%d) to %s. %s", urls.size(), filePath, e));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example output: the log name, the quoted path and the count in parentheses, then each
        // URL on its own tab-indented line.
        builder.append(LOG_NAME).append(" \"").append(filePath).append("\" (").append(urls.size()).append("): ");
        urls.stream().forEachOrdered(url -> builder.append("\n\t").append(url));
        return builder.toString();
    }
}
