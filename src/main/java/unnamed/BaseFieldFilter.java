/*
 * A record populator that drops records without a non-blank url and fills a missing or blank user
 * from ip.
 */
package unnamed;

/**
 * Keeps only records that have the base field of a hit, its URL, and gives a record that names no
 * user its IP address as the user.
 */
public class BaseFieldFilter implements RecordPopulator {

    @Override
    public boolean accept(HttpRequest2 record) {
        Object url = record.getFields().get("url");
        Object user = record.getFields().get("user");
        Object ip = record.getFields().get("ip");
        // The user is filled before the url test, so records that are then rejected are changed
        // too.
        if ((null == user || user.toString().isBlank()) && null != ip) record.getFields().put("user", ip);
        return null != url && !url.toString().isBlank();
    }
}
