/*
 * Keeps only the header lines of a response head, parsed by HttpRequest.parseHeaders, which skips
 * the status line; the status code and reason are not kept.
 */
package unnamed;

import java.util.List;

/**
 * One HTTP response as the proxy reads it: the status line and its header lines.
 */
public class HttpResponse {

    private final List<String[]> headers;

    /**
     * @param head the status line, then the header lines, separated by line breaks
     */
    public HttpResponse(String head) {
        headers = HttpRequest.parseHeaders(head.split("\r?\n"));
    }

    /**
     * @return the first value of the header (the name in any case), or null
     */
    public String getHeader(String name) {
        // Uses the same linear, case-insensitive search as HttpRequest.getHeader and returns the
        // first match.
        for (final String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }
}
