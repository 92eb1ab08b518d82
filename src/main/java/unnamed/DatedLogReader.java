/*
 * Iterates the change log lines of the archive's lists from a start date on. A
 * DateLimitedListCursor walks the lists. The iterator's next turns every line whose key sorts
 * before that date into null instead of skipping it, so callers must expect null elements.
 */
package unnamed;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;

/**
 * The dated change log of a list archive: the lines of each list's Data/changes.log, one changed
 * URL filter a line ("&lt;filter&gt;\t&lt;category id&gt;[\t&lt;tag id&gt;]", see Separators), keyed
 * by the list's date. Lists from the given date on are read, newest first; a list before that date
 * or of a month's first day gives null lines.
 */
public class DatedLogReader implements Iterable<MetricLine> {
    private static final String CHANGE_LOG = "changes.log";
    private final Path path;
    private final LocalDate date;

    public DatedLogReader(final Path path, final LocalDate date) {
        this.path = path;
        this.date = date;
    }

    @Override
    public Iterator<MetricLine> iterator() {
        // BASIC_ISO_DATE gives the start date as yyyyMMdd, the text the line keys are compared
        // with.
        final String first = date.format(DateTimeFormatter.BASIC_ISO_DATE);
        return new DateLimitedListCursor(path.toString(), CHANGE_LOG, date) {
            @Override
            public MetricLine next() {
                final MetricLine line = super.next();
                // Keys compare as text, so the cut-off holds only while keys share that
                // fixed-width form; a null from the cursor stays null.
                return line == null || line.getKey().compareTo(first) < 0 ? null : line;
            }
        };
    }
}
