/*
 * Strips a leading scheme, cuts the query off at the first "?", and splits the rest at the first
 * "/" into an immutable FilterRule.
 */
package unnamed;

/**
 * Splits a URL or a list filter, "[scheme://]domain[/path][?query]", into its parts.
 */
public final class RequestFilter {
    private static final String SCHEME = "^[A-Za-z][A-Za-z0-9+.-]*://";

    /**
     * A filter's domain, path (from its first "/", or null) and query (after its "?", or null).
     */
    public static final class FilterRule {
        private final String domain;
        private final String path;
        private final String query;

        private FilterRule(final String domain, final String path, final String query) {
            this.domain = domain;
            this.path = path;
            this.query = query;
        }

        public String getDomain() {
            return domain;
        }

        public String getPath() {
            return path;
        }

        public String getQuery() {
            return query;
        }
    }

    private RequestFilter() {
    }

    /**
     * For example "http://www.example.com/news/a?id=1" gives www.example.com, "/news/a" and "id=1".
     */
    public static FilterRule parse(final String filter) {
        String rest = filter.replaceFirst(SCHEME, "");
        String query = null;
        // The query is cut off before the path is searched, so a "/" inside the query stays in the
        // query. For example, "a.com?x=/y" gives domain "a.com", no path and query "x=/y".
        final int mark = rest.indexOf('?');
        if (mark >= 0) {
            query = rest.substring(mark + 1);
            rest = rest.substring(0, mark);
        }
        final int slash = rest.indexOf('/');
        // A port stays part of the domain: "a.com:81/p" gives domain "a.com:81" and path "/p".
        return slash >= 0
            ? new FilterRule(rest.substring(0, slash), rest.substring(slash), query)
            : new FilterRule(rest, null, query);
    }
}
