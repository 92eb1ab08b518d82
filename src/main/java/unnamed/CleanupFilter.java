/*
 * Drops empty fields from each record and accepts every record.
 */
package unnamed;

/**
 * Removes the fields that have no value.
 */
public class CleanupFilter implements RecordPopulator {

    @Override
    public boolean accept(HttpRequest2 record) {
        // Removing through the values view deletes the whole entry; whitespace-only text counts as
        // empty.
        record.getFields().values().removeIf(value -> null == value || value.toString().isBlank());
        return true;
    }
}
