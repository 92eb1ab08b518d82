/*
 * Adds a formatted date field to every record.
 */
package unnamed;

import java.nio.charset.Charset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Adds the fields of the import's context: the record's "date" in the import's date format and
 * locale.
 */
public class ContextFieldFilter implements RecordPopulator {

    private final DateTimeFormatter dateFormat;

    public ContextFieldFilter(String dateFormat, Locale locale, Charset charset) {
        // The pattern is compiled once here, so a bad pattern fails at construction with
        // IllegalArgumentException rather than on each record.
        this.dateFormat = DateTimeFormatter.ofPattern(dateFormat, locale);
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        // Overwrites any "date" field the record already has.
        record.getFields().put("date", dateFormat.format(record.getTimestamp()));
        return true;
    }
}
