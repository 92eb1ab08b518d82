package unnamed;

import java.net.URI;
import java.util.Locale;

/**
 * Gives a record whose URL has a scheme and no "domain" field its URL's host, in lower case, as
 * the domain.
 */
public class NormalizingFilter implements RecordPopulator {

    @Override
    public boolean accept(HttpRequest2 record) {
        String url = String.valueOf(record.getFields().get("url"));
        if (!record.getFields().containsKey("domain") && url.contains("://")) {
            try {
                String host = URI.create(url).getHost();
                if (null != host) record.getFields().put("domain", host.toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // not a URL: left without a domain
            }
        }
        return true;
    }
}
