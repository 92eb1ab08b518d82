/*
 * Parses a request head into a method, a target and a mutable header list, then derives scheme,
 * host, port and request URI from the target. The proxy can later replace the host, derive the
 * port again with refreshDestination, edit the headers and build a URL with buildUrl. Header names
 * keep their case and order, while lookups ignore case. setRequestLine reads the Host header, so
 * the headers must be in place before it runs.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request as the proxy reads it: the request line ("METHOD target VERSION") and its
 * header lines. The target is absolute ("http://host:port/path?query"), an authority
 * ("host:port", for CONNECT) or a path ("/path?query"), whose host is the Host header's, or,
 * without one, not known until it is set.
 */
public class HttpRequest {

    private String method;
    private String url;
    private String version;
    private String host;
    private int port;
    private String scheme;
    private String requestUri;
    private final List<String[]> headers;

    /**
     * @param head the request line, then the header lines, separated by line breaks
     */
    public HttpRequest(String head) {
        final String[] lines = head.split("\r?\n");
        // Headers are parsed before the request line because a path target takes its host from the
        // Host header.
        headers = parseHeaders(lines);
        setRequestLine(lines[0]);
    }

    static List<String[]> parseHeaders(String[] lines) {
        final List<String[]> result = new ArrayList<>();
        // The loop starts at 1 to skip the request or status line. A line whose first colon is
        // missing or at position 0 is dropped, and the value keeps any later colons, as in "Host:
        // h:8080".
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            if (colon > 0) {
                result.add(new String[] {lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
            }
        }
        return result;
    }

    /**
     * Replaces the request line and takes the destination anew from its target.
     */
    public void setRequestLine(String line) {
        // The line is split on single spaces. A line holding only a method gets target "/" and
        // version HTTP/1.0.
        final String[] parts = line.trim().split(" ");
        method = parts[0];
        url = parts.length > 1 ? parts[1] : "/";
        version = parts.length > 2 ? parts[2] : "HTTP/1.0";
        String target = url;
        // Every derived field is reset, so a new request line leaves nothing of the old
        // destination.
        host = null;
        // CONNECT defaults to https, so its port defaults to 443.
        scheme = "CONNECT".equalsIgnoreCase(method) ? "https" : "http";
        requestUri = "/";
        final int schemeEnd = target.indexOf("://");
        if (schemeEnd > 0) {
            scheme = target.substring(0, schemeEnd).toLowerCase();
            target = target.substring(schemeEnd + 3);
        }
        // A CONNECT authority such as "h:443" has no slash, so all of it becomes the host and the
        // request URI stays "/".
        if (schemeEnd > 0 || !target.startsWith("/")) {
            final int slash = target.indexOf('/');
            host = slash < 0 ? target : target.substring(0, slash);
            if (slash >= 0) {
                requestUri = target.substring(slash);
            }
        } else {
            requestUri = target;
            // Null when there is no Host header; the host can be given later with setHost.
            host = getHeader("Host");
        }
        refreshDestination();
    }

    /**
     * Splits a port given with the host ("host:port") off it; without one, the scheme's port.
     */
    public void refreshDestination() {
        // The port is computed anew from the scheme on each call, so calling this after setHost
        // derives it from the new host.
        port = "https".equals(scheme) ? 443 : 80;
        if (host != null) {
            final int colon = host.lastIndexOf(':');
            // The ']' check keeps a bracketed IPv6 literal whole: "[::1]" is unchanged, and
            // "[::1]:8080" becomes host "[::1]" with port 8080. A non-numeric port makes
            // Integer.parseInt throw NumberFormatException.
            if (colon > 0 && host.indexOf(']', colon) < 0) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
        }
    }

    /**
     * @return the URL of this request on that host, with the port when it is not the scheme's
     */
    public String buildUrl(String destinationHost) {
        final boolean defaultPort = port == ("https".equals(scheme) ? 443 : 80);
        final String path = "CONNECT".equalsIgnoreCase(method) ? "" : requestUri;
        return scheme + "://" + destinationHost + (defaultPort ? "" : ":" + port) + path;
    }

    public String getMethod() {
        return method;
    }

    /**
     * @return the target as the request line gives it
     */
    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the destination host, or null when the request line names none and none was set
     */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the path with the query
     */
    public String getRequestUri() {
        return requestUri;
    }

    public String getPath() {
        // Returns everything before the first '?'.
        final int query = requestUri.indexOf('?');
        return query < 0 ? requestUri : requestUri.substring(0, query);
    }

    /**
     * @return the query without "?", or null when there is none
     */
    public String getQuery() {
        final int query = requestUri.indexOf('?');
        return query < 0 ? null : requestUri.substring(query + 1);
    }

    /**
     * @return the first value of the header (the name in any case), or null
     */
    public String getHeader(String name) {
        for (final String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public Iterable<String> getHeaders(String name) {
        // Values come in header order, and the list is empty when the name is absent.
        final List<String> values = new ArrayList<>();
        for (final String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                values.add(header[1]);
            }
        }
        return values;
    }

    public void addHeader(String name, String value) {
        // Appended last, after any existing header of the same name.
        headers.add(new String[] {name, value});
    }

    public void removeHeader(String name) {
        // Removes every header of that name, ignoring case.
        headers.removeIf(header -> header[0].equalsIgnoreCase(name));
    }

    /**
     * @return the request line and the header names, for the log
     */
    public String getHeaderSummary() {
        // Lists only the header names, not their values.
        final StringBuilder summary = new StringBuilder(method + " " + url + " " + version);
        for (final String[] header : headers) {
            summary.append("; ").append(header[0]);
        }
        return summary.toString();
    }
}
