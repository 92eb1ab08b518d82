/*
 * Stamps one fixed field onto every record passing through and never drops a record.
 */
package unnamed;

/**
 * Sets a field of every record to a value, such as the import's "source" file or "identity".
 */
public class FieldValueFilter implements RecordPopulator {

    private final String field;
    private final String value;

    public FieldValueFilter(String field, String value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public boolean accept(HttpRequest2 record) {
        // Overwrites any value the record already has under that field.
        record.getFields().put(field, value);
        return true;
    }
}
