package wc.list.urlchecker;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;

/**
 * Spliterator that pages through {@code GET /api/domains} and yields each
 * domain name as a String.
 *
 * <p>Each page is a single HTTP GET; iteration stops when the server returns a
 * short page (fewer rows than {@code limit}) or an empty one.
 *
 * <p>Each row in the server's response is a single domain string.
 *
 * <p>The {@code since} value is passed to the server as a query parameter.
 */
public final class DomainSpliterator extends Spliterators.AbstractSpliterator<String> {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String baseUrl;
    private final String since;
    private final int pageSize;
    private final HttpClient http;
    private final Duration requestTimeout;
    private int offset = 0;
    private boolean done = false;
    private Iterator<String> current = Collections.emptyIterator();

    public DomainSpliterator(String baseUrl, String since, int pageSize, HttpClient http, Duration requestTimeout) {
        // The total is unknown, so Long.MAX_VALUE is the size estimate and SIZED is not reported.
        super(Long.MAX_VALUE, Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
        this.baseUrl = baseUrl;
        this.since = since;
        // Keeps the page size within 1..10000, e.g. 0 becomes 1 and 50000 becomes 10000. The
        // clamped value is also the short-page threshold.
        this.pageSize = Math.clamp(pageSize, 1, 10000);
        this.http = http;
        this.requestTimeout = requestTimeout;
    }

    @Override
    public boolean tryAdvance(Consumer<? super String> action) {
        // A new page is fetched only when the current one is drained.
        while (!current.hasNext()) {
            if (done) return false;
            List<String> page = fetchPage();
            if (page.isEmpty()) { done = true; return false; }
            current = page.iterator();
            // Advances by the rows actually received, so the next request starts right after the
            // last row seen.
            offset += page.size();
            // A short page ends iteration without another request. A full last page costs one more
            // request that comes back empty.
            if (page.size() < pageSize) done = true;
        }
        action.accept(current.next());
        return true;
    }

    private List<String> fetchPage() {
        try {
            String q = URLEncoder.encode(since, StandardCharsets.UTF_8);
            String url = baseUrl + "/api/domains?since=" + q + "&limit=" + pageSize + "&offset=" + offset;
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "application/json")
                    .timeout(requestTimeout)
                    .GET()
                    .build();
            HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            int sc = resp.statusCode();
            // The failure surfaces from tryAdvance mid-stream; elements already delivered stay
            // delivered.
            if (sc != 200) {
                throw new RuntimeException("domains failed — HTTP " + sc + ": "
                        + new String(resp.body()));
            }
            // Response is a JSON array of plain strings.
            return Arrays.asList(MAPPER.readValue(resp.body(), String[].class));
        } catch (RuntimeException e) {
            // Rethrown unchanged so the HTTP status message is not wrapped. Checked failures are
            // wrapped with the current offset.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("domains page fetch failed at offset " + offset, e);
        }
    }
}
