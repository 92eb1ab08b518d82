/*
 * Iterates metric lines from a tag file path and yields nothing when the path is missing or is a
 * directory. Each iterator call opens a new LastSeenListCursor, so iteration can start again.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

public class TagFileIterable implements Iterable<MetricLine> {
    private final Path path;

    public TagFileIterable(final Path p) {
        this.path = p;
    }

    @Override
    public Iterator<MetricLine> iterator() {
        if (!Files.exists(path) || Files.isDirectory(path)) {
            return Collections.emptyIterator();
        }

        return new LastSeenListCursor(path.toString(), "tags.json");
    }
}
