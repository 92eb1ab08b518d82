/*
 * Wraps a hit record for the connect filters, reading method, host and content length from its
 * field map on each call.
 */
package unnamed;

import java.net.URI;

/**
 * A hit record as the connect filters see it: its request method ("method" field), host and
 * content length ("bytes" field).
 */
public class ProxyRequest {

    private final HttpRequest2 record;

    public ProxyRequest(HttpRequest2 record) {
        this.record = record;
    }

    public HttpRequest2 getRecord() {
        return record;
    }

    public boolean isConnect() {
        // The match ignores case, so "connect" counts; a record without "method" gives "" and is
        // not a CONNECT.
        return "CONNECT".equalsIgnoreCase(getRequestInfo().getMethod());
    }

    /**
     * @return the "domain" field, else the URL's host (a CONNECT URL is "host:port")
     */
    public String getHost() {
        Object domain = record.getFields().get("domain");
        // String.valueOf turns a missing url into "null", so a record with no domain and no url
        // gets the host "null".
        String url = String.valueOf(record.getFields().get("url"));
        if (null != domain) return domain.toString();
        // "example.com:443" becomes "example.com"; with "://" URI.create throws
        // IllegalArgumentException on bad syntax, and getHost can return null.
        return url.contains("://") ? URI.create(url).getHost() : url.replaceFirst("[:/].*$", "");
    }

    public RequestInfo getRequestInfo() {
        // A new view on each call; it reads the live fields and holds no copy.
        return new RequestInfo();
    }

    public class RequestInfo {

        public String getMethod() {
            Object method = record.getFields().get("method");
            return null == method ? "" : method.toString();
        }

        public long getContentLength() {
            // A missing "bytes" field is passed as "null"; when parseBytes gives null, the length
            // is -1.
            Long bytes = RecordUtils.parseBytes(String.valueOf(record.getFields().get("bytes")));
            return null == bytes ? -1 : bytes;
        }
    }
}
