/*
 * Iterates the date line of every list in the archive at the path by handing the archive and the
 * listdate file name to a WarListCursor, which does the walking and reading.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Iterator;

/**
 * The date line of each list in a list archive, oldest first: the list's listdate.txt, whose
 * line holds the date (yyyy-MM-dd) and then '|' for a full (master) list.
 */
public class DateWarReader implements Iterable<MetricLine> {
    private static final String DATE_FILE = "listdate";
    private final Path path;

    public DateWarReader(final Path path) {
        this.path = path;
    }

    @Override
    public Iterator<MetricLine> iterator() {
        return new WarListCursor(path.toString(), DATE_FILE) {
            @Override
            public boolean isDone() {
                return false;
            }
        };
    }
}
