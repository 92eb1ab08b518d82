package unnamed;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Optional;
import java.util.TreeSet;

/**
 * List cursor that walks the keys in descending order and is done once
 * the last read key, parsed as a yyyyMMdd date, lies before the cutoff.
 */
public class DateLimitedListCursor extends WarListCursor {

	private Optional<String> lastValue = Optional.empty();
	private final LocalDate cutoff;
	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

	public DateLimitedListCursor(String keyDir, String keyPattern, LocalDate cutoff) {
		super(keyDir, keyPattern);
		this.cutoff = cutoff;
	}

	@Override
	public Collection<String> listKeys() throws IOException {
		// Keys are walked from highest to lowest. Keys that differ only in case collapse into one.
		TreeSet<String> sortedColl = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.reversed());
		sortedColl.addAll(super.listKeys());
		return sortedColl;
	}

	@Override
	public boolean isDone() {
		if(lastValue.isEmpty())
			return false;

		// Throws DateTimeParseException unless the last key is exactly eight digits in yyyyMMdd
		// form.
		return LocalDate.parse(lastValue.get(), formatter)
			.isBefore(cutoff);
	}

	@Override
	public MetricLine next() {
		MetricLine line = super.next();
		// This is recorded before the "01" check, so a skipped key still decides isDone.
		lastValue = Optional.of(line.getKey());

		// Keys ending in "01" yield no line
		if(line.getKey().endsWith("01")) {
			return null;
		}
		return line;
	}
}
