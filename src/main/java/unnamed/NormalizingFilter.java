/*
 * Fills in a missing "domain" field from the record's "url" field and never drops a record. It
 * only adds fields and leaves other fields alone.
 */
package unnamed;

import java.net.URI;
import java.util.Locale;

/**
 * Gives a record with a URL and no "domain" field its URL's host, in lower case, as the domain; a
 * URL without a scheme, such as a CONNECT's "host:port", starts with its host.
 */
public class NormalizingFilter implements RecordPopulator {

    @Override
    public boolean accept(HttpRequest2 record) {
        Object url = record.getFields().get("url");
        // A record that already has a "domain" key keeps it, even when that key's value is null.
        if (!record.getFields().containsKey("domain") && null != url) {
            try {
                String host = url.toString().contains("://") ? URI.create(url.toString()).getHost() : url.toString().split("[:/]", 2)[0];
                // An empty host, as from a URL that starts with ':' or '/', adds no field;
                // Locale.ROOT keeps the lower-casing the same whatever the default locale.
                if (null != host && !host.isEmpty()) record.getFields().put("domain", host.toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // not a URL: left without a domain
            }
        }
        return true;
    }
}
