/*
 * Carries one URL, fixed at construction, for a category lookup.
 */
package unnamed;

/**
 * A request for a URL's category.
 */
public class UrlRequest {
    private final String url;

    public UrlRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
