/*
 * HTTP client for a URL lookup service. A Builder collects the base URL, serial, timeouts and bulk
 * size, and the built client shares one HttpClient and one Jackson mapper across all calls.
 * Lookups and bulk lookups POST JSON bodies, while count, tags and health use GET, and each
 * decoded response first passes checkStatus. Blocking methods call their async counterparts and
 * wait with get, and overloads without a serial read the mutable apiSerial. Bulk input is split
 * into chunks that are sent concurrently and merged in chunk order.
 */
package unnamed;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import wc.list.urlchecker.BulkLookupItem;
import wc.list.urlchecker.BulkRequest;
import wc.list.urlchecker.CountResponse;
import wc.list.urlchecker.DomainSpliterator;
import wc.list.urlchecker.LookupResponse;
import wc.list.urlchecker.SingleRequest;

// ── Client ────────────────────────────────────────────────────────────────────
public class UrlCheckerClient implements AutoCloseable {

    // ── Builder ───────────────────────────────────────────────────────────────
    public static Builder builder(String baseUrl, String serial) {
        return new Builder(baseUrl, serial);
    }

	/**
	 * Mutable builder; the two required values come from builder(), and the rest start at
	 * defaults: connect 5 s, request 30 s, bulk size 50.
	 */
	public static final class Builder {
        private final String baseUrl;
        private final String apiSerial;
        private Duration connectTimeout = Duration.ofSeconds(5);
        private Duration requestTimeout = Duration.ofSeconds(30);
        private int bulkSize = 50;

        private Builder(String baseUrl, String apiSerial) {
            this.baseUrl   = baseUrl;
            this.apiSerial = apiSerial;
        }

        public Builder connectTimeout(Duration d)  { this.connectTimeout = d; return this; }
        public Builder requestTimeout(Duration d)  { this.requestTimeout = d; return this; }
        /**
         * Caps the chunk size at 50, so bulkSize(120) stores 50 while bulkSize(20) stores 20.
         */
        public Builder bulkSize(int n)             { this.bulkSize = Math.min(n, 50); return this; }
        public UrlCheckerClient build()            { return new UrlCheckerClient(this); }
    }

    // ── Internals ─────────────────────────────────────────────────────────────
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final HttpClient  http;
    private final String      baseUrl;
    /**
     * Not final: setSerial replaces it, and each call of an overload without a serial reads the
     * current value.
     */
    private String      apiSerial;
    private final int         bulkSize;
    private final Duration    requestTimeout;

    private UrlCheckerClient(Builder b) {
        this.baseUrl        = b.baseUrl.replaceAll("/+$", "");
        this.apiSerial      = b.apiSerial;
        this.bulkSize       = b.bulkSize;
        this.requestTimeout = b.requestTimeout;
        // One HttpClient serves all requests. HTTP/2 is requested, and the JDK client falls back
        // to HTTP/1.1 when the server does not offer it. The connect timeout lives here, while
        // requestTimeout is set on each request.
        this.http           = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(b.connectTimeout)
                .build();
    }
    
    public void setSerial(String serial) {
    	apiSerial = serial;
    }

    // ── Single lookup ─────────────────────────────────────────────────────────
    public LookupResponse lookup(String query) throws Exception {
    	return lookup(query, apiSerial);
    }
    public LookupResponse lookup(String query, String serial) throws Exception {
        // Blocks until the async call finishes; an HTTP or parsing failure surfaces as an
        // ExecutionException wrapping the RuntimeException.
        return lookupAsync(query, serial).get();
    }

    // ── Single lookup async ───────────────────────────────────────────────────
    public CompletableFuture<LookupResponse> lookupAsync(String query) {
    	return lookupAsync(query, apiSerial);
    }
    public CompletableFuture<LookupResponse> lookupAsync(String query, String serial) {
        try {
            // Serialization and request building sit inside the try, so their failures return a
            // failed future instead of throwing to the caller.
            byte[] body = MAPPER.writeValueAsBytes(new SingleRequest(query, serial));
            HttpRequest req = postRequest("/api/lookup", body);
            return http.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
                    .thenApply(resp -> {
                        // A non-200 status throws inside thenApply, which completes the returned
                        // future exceptionally instead of handing back a response.
                        checkStatus(resp, "lookup");
                        try {
                            return MAPPER.readValue(resp.body(), LookupResponse.class);
                        } catch (Exception e) {
                            // The lambda cannot throw checked exceptions, so decoding errors are
                            // wrapped.
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    // ── Bulk lookup ───────────────────────────────────────────────────────────
    public List<BulkLookupItem> bulkLookup(List<String> queries) throws Exception {
    	return bulkLookup(queries, apiSerial);
    }
    public List<BulkLookupItem> bulkLookup(List<String> queries, String serial) throws Exception {
        return bulkLookupAsync(queries, serial).get();
    }

    // ── Bulk lookup async (chunked by bulkSize) ───────────────────────────────
    public CompletableFuture<List<BulkLookupItem>> bulkLookupAsync(List<String> queries) {
    	return bulkLookupAsync(queries, apiSerial);
    }
    public CompletableFuture<List<BulkLookupItem>> bulkLookupAsync(List<String> queries, String serial) {
        // Null or empty input completes at once with an empty immutable list and sends no request.
        if (queries == null || queries.isEmpty())
            return CompletableFuture.completedFuture(List.of());

        // For 120 queries and bulkSize 50 this yields chunks of 50, 50 and 20. toList forces the
        // map, so all three requests are serialized and started before this method returns.
        List<List<String>> chunks = partition(queries, bulkSize);
        List<CompletableFuture<List<BulkLookupItem>>> futures = chunks.stream()
                .map(chunk -> bulkLookupChunk(chunk, serial))
                .toList();

        // allOf waits for every chunk, and if any chunk fails the combined future fails too. The
        // join calls then never block. Flattening follows chunk order, so results line up with the
        // order of the chunks rather than their completion order.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                        .flatMap(f -> f.join().stream())
                        .collect(Collectors.toList()));
    }

    private CompletableFuture<List<BulkLookupItem>> bulkLookupChunk(
            List<String> items, String serial) {
        try {
            byte[] body = MAPPER.writeValueAsBytes(new BulkRequest(serial, items));
            HttpRequest req = postRequest("/api/bulk-lookup", body);
            return http.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
                    .thenApply(resp -> {
                        checkStatus(resp, "bulk-lookup");
                        try {
                            // Decodes a JSON array; Arrays.asList gives a fixed-size list backed
                            // by that array.
                            return Arrays.asList(MAPPER.readValue(resp.body(), BulkLookupItem[].class));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    // ── Stream all domains ────────────────────────────────────────────────────
    /**
     * Streams the domains updated since {@code since}, read through a
     * {@link DomainSpliterator} with the given page size.
     *
     * <pre>{@code
     * try (Stream<String> stream = client.streamDomains(Instant.parse("2024-01-01T00:00:00Z"))) {
     *     stream.forEach(System.out::println);
     * }
     * }</pre>
     */
    public Stream<String> streamDomains(Instant since, int pageSize) {
        // Formats the instant in UTC with a trailing Z; this text is handed to the spliterator.
        String sinceStr = DateTimeFormatter.ISO_INSTANT.format(since);
        DomainSpliterator spliterator = new DomainSpliterator(
                baseUrl, sinceStr, pageSize, http, requestTimeout);
        // Sequential stream, since parallel is false; the documented usage closes it with
        // try-with-resources.
        return StreamSupport.stream(spliterator, false);
    }

    public Stream<String> streamDomains(Instant since) {
        return streamDomains(since, 1000);
    }

    public Stream<String> streamDomains(LocalDate since, int pageSize) {
        // Converts the date to midnight UTC before delegating.
        return streamDomains(since.atStartOfDay(ZoneOffset.UTC).toInstant(), pageSize);
    }

    public Stream<String> streamDomains(LocalDate since) {
        return streamDomains(since, 1000);
    }

    // ── Count ─────────────────────────────────────────────────────────────────
    public long countEntries() throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/count"))
                .header("Accept", "application/json")
                .timeout(requestTimeout)
                .GET().build();
        // Synchronous send, so this thread waits up to requestTimeout; the 200 check runs before
        // decoding into CountResponse.
        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        checkStatus(resp, "count");
        return MAPPER.readValue(resp.body(), CountResponse.class).getCount();
    }

    // ── Tags ──────────────────────────────────────────────────────────────────
    public List<String> listTags() throws Exception {
        // Blocking wrapper; failures arrive wrapped in ExecutionException.
        return listTagsAsync().get();
    }

    public CompletableFuture<List<String>> listTagsAsync() {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/tags"))
                .header("Accept", "application/json")
                .timeout(requestTimeout)
                .GET().build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(resp -> {
                    checkStatus(resp, "tags");
                    try {
                        return Arrays.asList(MAPPER.readValue(resp.body(), String[].class));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    // ── Health ────────────────────────────────────────────────────────────────
    public boolean isHealthy() {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/health"))
                    .timeout(requestTimeout).GET().build();
            // The body is discarded and only status 200 counts as healthy. Any exception,
            // including a timeout or an unreachable host, yields false instead of propagating.
            return http.send(req, HttpResponse.BodyHandlers.discarding())
                       .statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        // Shuts down the shared HttpClient, after which requests on this client are rejected.
        http.close();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private HttpRequest postRequest(String path, byte[] body) {
        // Shared by lookup and bulk-lookup: JSON content and accept headers plus the per-request
        // timeout.
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Accept",       "application/json")
                .timeout(requestTimeout)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
    }

    private static <T> void checkStatus(HttpResponse<T> resp, String op) {
        int code = resp.statusCode();
        // Any status other than 200 fails, including other 2xx codes such as 204.
        if (code != 200) {
            // Byte bodies are decoded with the platform default charset so the server's error text
            // appears in the exception message.
            String text = resp.body() instanceof byte[] b
                    ? new String(b) : String.valueOf(resp.body());
            throw new RuntimeException(op + " failed — HTTP " + code + ": " + text);
        }
    }

    private static <T> List<List<T>> partition(List<T> list, int size) {
        // Capacity is the ceiling of list size over chunk size: (120 + 50 - 1) / 50 = 3.
        List<List<T>> result = new ArrayList<>((list.size() + size - 1) / size);
        for (int i = 0; i < list.size(); i += size)
            result.add(list.subList(i, Math.min(i + size, list.size())));
        return result;
    }

    // ── Main / smoke test ─────────────────────────────────────────────────────
    public static void main(String[] args) throws Exception {
        // Settings come from environment variables, with local defaults when they are unset.
        String baseUrl   = System.getenv().getOrDefault("URLCHECKER_URL", "http://localhost:3000");
        String apiSerial = System.getenv().getOrDefault("URLCHECKER_SERIAL", "MY-SERIAL");

        // try-with-resources closes the client and its HttpClient after the smoke test.
        try (UrlCheckerClient client = UrlCheckerClient.builder(baseUrl, apiSerial)
                .connectTimeout(Duration.ofSeconds(3))
                .requestTimeout(Duration.ofSeconds(15))
                .build()) {

            // 1. Health
            System.out.println("Service healthy: " + client.isHealthy());

            // 2. Count
            System.out.println("Total entries: " + client.countEntries());

            // 3. Single lookup
            System.out.println("\n── Single lookup ──");
            LookupResponse single = client.lookup("https://example.com");
            System.out.printf("  domain : %s%n", single.getDomain());
            System.out.printf("  source : %s (%.2f ms)%n", single.getSource(), single.getLookupMs());
            System.out.printf("  matches: %d%n", single.getMatches().size());
            single.getMatches().forEach(m ->
                    System.out.printf("    rank=%-3d  doc=%s%n", m.getRank(), m.getDoc()));

            // 4. Stream all domains updated since 2024-01-01 — print first 10
            System.out.println("\n── Domains since 2024-01-01 (first 10) ──");
            try (Stream<String> domains = client.streamDomains(LocalDate.of(2024, 1, 1))) {
                domains.limit(10).forEach(d -> System.out.println("  " + d));
            }

            // 5. Stream all domains since a recent instant and count them
            System.out.println("\n── Count all domains updated in the last 7 days ──");
            // Seven days, as a Duration, subtracted from the current instant.
            Instant weekAgo = Instant.now().minus(ChronoUnit.DAYS.getDuration().multipliedBy(7));
            long count;
            try (Stream<String> recent = client.streamDomains(weekAgo, 5000)) {
                // count consumes the entire stream, using a page size of 5000 instead of the
                // default 1000.
                count = recent.count();
            }
            System.out.printf("  total: %d domain(s)%n", count);

            // 6. Filter stream to only print .org domains
            System.out.println("\n── .org domains updated since 2024-01-01 ──");
            try (Stream<String> domains = client.streamDomains(LocalDate.of(2024, 1, 1))) {
                // limit(5) ends the stream after five matching domains.
                domains.filter(d -> d.endsWith(".org")).limit(5)
                       .forEach(d -> System.out.println("  " + d));
            }

            // 7. Bulk lookup
            System.out.println("\n── Bulk lookup (async) ──");
            // Five URLs fit in a single chunk because bulkSize stays at its default of 50; get
            // blocks for the merged result.
            List<BulkLookupItem> bulk = client.bulkLookupAsync(List.of(
                    "https://example.com",
                    "https://google.com",
                    "https://github.com",
                    "https://not-a-valid-url",
                    "https://wikipedia.org"
            )).get();

            for (BulkLookupItem item : bulk) {
                // Items report their own errors through hasError and getError, and those errors
                // are printed rather than thrown.
                if (item.hasError()) {
                    System.out.printf("  [ERROR] %-40s → %s%n", item.getUrl(), item.getError());
                } else {
                    System.out.printf("  [OK]    %-40s → %d match(es), source=%s, %.2f ms%n",
                            item.getUrl(),
                            item.getMatches().size(),
                            item.getSource(),
                            item.getLookupMs());
                }
            }
        }
    }
}
