/*
 * Copies a CONNECT record's host into its "domain" field and keeps every record.
 */
package unnamed;

/**
 * Gives a CONNECT record, whose URL is "host:port", its host as the "domain" field.
 */
public class PreConnectFilter implements ProxyRequestFilter {

    @Override
    public boolean accept(ProxyRequest req) {
        // putIfAbsent keeps a domain that is already set.
        if (req.isConnect()) req.getRecord().getFields().putIfAbsent("domain", req.getHost());
        return true;
    }
}
