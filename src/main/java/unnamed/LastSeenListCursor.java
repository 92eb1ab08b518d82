/*
 * Cursor over the inherited key listing, re-sorted in descending case-insensitive order, that
 * reports itself done as soon as next has returned one line. A caller that checks isDone before
 * each next therefore reads only the first key.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.TreeSet;

public class LastSeenListCursor extends WarListCursor {
	private Optional<String> lastValue = Optional.empty();

	public LastSeenListCursor(String keyDir, String dataPrefix) {
		super(keyDir, dataPrefix);
	}

	@Override
	public Collection<String> listKeys() throws IOException {
		TreeSet<String> sortedColl = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.reversed());
		sortedColl.addAll(super.listKeys());
		return sortedColl;
	}

	@Override
	public boolean isDone() {
		return lastValue.isPresent();
	}

	@Override
	public MetricLine next() {
		MetricLine line = super.next();
		lastValue = Optional.of(line.getKey());
		return line;
	}
}
