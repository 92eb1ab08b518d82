package unnamed;

/**
 * Keeps only records that have the base field of a hit, its URL.
 */
public class BaseFieldFilter implements RecordPopulator {

    @Override
    public boolean accept(HttpRequest2 record) {
        Object url = record.getFields().get("url");
        return null != url && !url.toString().isBlank();
    }
}
