// Stand-in for the remote list service (URL checker and list API) used by the tests and by UrlCheckerClient's main.
package wc.stubs.listserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote list service (the URL checker and the list API), for tests. It is not
 * that service: it answers the calls the project makes, from the entries and tags of a small JSON
 * data file (entries.json beside start.sh), and keeps uploaded "otherwise" entries in memory.
 *
 * <pre>
 * POST /api/lookup {url, serial}          one URL: its host and path matched against the entries
 * POST /api/bulk-lookup {serial, url:[]}  the same for each URL, in order
 * GET  /api/domains?since=&amp;limit=&amp;offset= domains of entries dated since the instant, one page
 * GET  /api/count                         {"count": number of entries}
 * GET  /api/tags                          the tags, each as JSON text
 * GET  /health                            200
 * POST /api/list/otherwise/upload {serial, url}  stores the entry; {"success": false} if stored before
 * </pre>
 *
 * Usage: ListServerStub data-file port (listens on 127.0.0.1).
 */
public final class ListServerStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<ObjectNode> entries = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private final List<JsonNode> uploads = new ArrayList<>();

    private ListServerStub(JsonNode data) {
        data.path("entries").forEach(e -> entries.add((ObjectNode) e));
        data.path("tags").forEach(t -> tags.add(t.toString()));
    }

    public static void main(String[] args) throws IOException {
        ListServerStub stub = new ListServerStub(MAPPER.readTree(Path.of(args[0]).toFile()));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 50);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("list-server listening on http://127.0.0.1:" + args[1]);
    }

    /** A failure answered with a status and {"error": message}. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            reply = switch (route) {
                case "POST /api/lookup" -> {
                    JsonNode body = body(ex);
                    serial(body);
                    yield lookup(text(body, "url"));
                }
                case "POST /api/bulk-lookup" -> {
                    JsonNode body = body(ex);
                    serial(body);
                    ArrayNode items = MAPPER.createArrayNode();
                    for (JsonNode url : body.path("url")) {
                        try {
                            items.add(lookup(url.asText()).put("url", url.asText()));
                        } catch (Failure f) {
                            items.addObject().put("url", url.asText()).put("error", f.getMessage());
                        }
                    }
                    yield items;
                }
                case "GET /api/domains" -> domains(query(ex));
                case "GET /api/count" -> MAPPER.createObjectNode().put("count", entries.size());
                case "GET /api/tags" -> tags;
                case "GET /health" -> "ok";
                case "POST /api/list/otherwise/upload" -> upload(body(ex));
                default -> throw new Failure(404, "no such call: " + route);
            };
        } catch (Failure f) {
            status = f.status;
            reply = MAPPER.createObjectNode().put("error", f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = MAPPER.createObjectNode().put("error", e.toString());
        }
        byte[] out = reply instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain" : "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static JsonNode body(HttpExchange ex) throws Failure {
        try {
            return MAPPER.readTree(ex.getRequestBody());
        } catch (IOException e) {
            throw new Failure(400, "body is not JSON: " + e.getMessage());
        }
    }

    private static String text(JsonNode body, String field) throws Failure {
        String value = body.path(field).asText("");
        if (value.isEmpty()) {
            throw new Failure(400, field + " missing");
        }
        return value;
    }

    private static void serial(JsonNode body) throws Failure {
        text(body, "serial");
    }

    /** The entries whose domain is the URL's host or a parent of it and whose path begins the URL's path, most specific first. */
    private ObjectNode lookup(String url) throws Failure {
        long start = System.nanoTime();
        URI uri;
        try {
            uri = URI.create(url.contains("://") ? url : "http://" + url);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "invalid URL: " + url);
        }
        String host = uri.getHost();
        if (host == null) {
            throw new Failure(400, "invalid URL: " + url);
        }
        host = host.toLowerCase();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode e : entries) {
            String domain = e.path("domain").asText();
            if ((host.equals(domain) || host.endsWith("." + domain)) && path.startsWith(e.path("path").asText("/"))) {
                found.add(e);
            }
        }
        found.sort(Comparator.comparingInt((ObjectNode e) -> e.path("domain").asText().length() + e.path("path").asText("").length()).reversed());
        ObjectNode reply = MAPPER.createObjectNode().put("domain", host);
        ArrayNode matches = reply.putArray("matches");
        for (int i = 0; i < found.size(); i++) {
            matches.addObject().put("domain", found.get(i).path("domain").asText()).put("doc", found.get(i).toString()).put("rank", i + 1);
        }
        return reply.put("source", "list-server").put("lookup_ms", (System.nanoTime() - start) / 1e6);
    }

    /** One page of the distinct domains, in name order, of the entries dated on or after since. */
    private List<String> domains(Map<String, String> query) throws Failure {
        Instant since;
        int limit;
        int offset;
        try {
            since = Instant.parse(query.getOrDefault("since", ""));
            limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
            offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        } catch (RuntimeException e) {
            throw new Failure(400, "bad parameters: " + e.getMessage());
        }
        TreeSet<String> domains = new TreeSet<>();
        for (ObjectNode e : entries) {
            if (!LocalDate.parse(e.path("date").asText()).atStartOfDay(ZoneOffset.UTC).toInstant().isBefore(since)) {
                domains.add(e.path("domain").asText());
            }
        }
        return domains.stream().skip(offset).limit(limit).toList();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Stores the entry unless the same serial sent the same URL before. */
    private synchronized ObjectNode upload(JsonNode entry) throws Failure {
        text(entry, "serial");
        text(entry, "url");
        boolean isNew = !uploads.contains(entry);
        if (isNew) {
            uploads.add(entry);
        }
        return MAPPER.createObjectNode().put("success", isNew).put("stored", uploads.size());
    }
}
