/*
 * Iterates the category lines of one list archive through a WarListCursor limited to a single
 * list.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The category lines of a list archive: its newest list's categories.csv, one category a line
 * (name,catindex,classification,defaultthreshold,defaultblocked,displayeval,legalliability,
 * visit,auditable).
 */
public class CsvFileReader implements Iterable<MetricLine> {
    private static final String CATEGORY_FILE = "categories.csv";
    private final Path path;

    public CsvFileReader(final Path path) {
        this.path = path;
    }

    @Override
    public Iterator<MetricLine> iterator() {
        // Each call makes a new cursor, so each iteration reads the archive afresh.
        return new WarListCursor(path.toString(), CATEGORY_FILE) {
            @Override
            public Collection<String> listKeys() throws IOException {
                final List<String> keys = new ArrayList<>(super.listKeys());
                // Keeps only the last key listed, so only that list's categories are read; no keys
                // leaves the list empty.
                return keys.isEmpty() ? keys : List.of(keys.get(keys.size() - 1));
            }

            @Override
            public boolean isDone() {
                return false;
            }
        };
    }
}
