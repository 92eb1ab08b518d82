/*
 * Checks PatternChecker.match of a parsed request against a config entry's path and query
 * patterns. Paths match with star wildcards, and query parameters match by name and value, where
 * {URL} and {base64URL} capture a URL. The tests also cover the rule that the path and query kinds
 * must both agree, and toJson's description of a match.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PatternCheckerTest {

    @Test
    void anEntrysPathAndQueryPatternMatchARequestAndCaptureItsUrl() {
        // URL-safe Base64 of the target, so the {base64URL} placeholder has to decode it to yield
        // the plain URL as the match value.
        String target = Base64.getUrlEncoder().encodeToString("http://other.example/x".getBytes(StandardCharsets.UTF_8));
        Optional<PatternChecker.PatternMatch> match = PatternChecker.match(
            RequestFilter.parse("http://www.example.com/News/today?U=" + target + "&x=1"),
            entry("/news/*", "u={base64URL}"));

        assertTrue(match.isPresent());
        assertEquals("http://other.example/x", match.get().getValue());
        assertTrue(new JSONObject().put("pattern", "/news").put("type", DomainParser.MatchType.STARTS_WITH.ordinal())
            .put("numberofqueries", 1).similar(PatternChecker.toJson(match.get())));
    }

    @Test
    void pathsAndQueriesMustMatchByTheirKind() {
        RequestFilter.FilterRule request = RequestFilter.parse("example.com/sport/live/scores?id=7&go=http://a.example");
        assertEquals("http://a.example", PatternChecker.match(request, entry("/*live/*", "id=7&go={URL}")).get().getValue());
        assertTrue(PatternChecker.match(request, entry("*scores", "id=*")).isPresent());
        // A path without a star must equal the whole path, so "/sport" fails against
        // "/sport/live/scores".
        assertFalse(PatternChecker.match(request, entry("/sport", null)).isPresent());
        assertFalse(PatternChecker.match(request, entry("/sport/*", "id=8")).isPresent());
        // A query parameter the request does not carry fails the match even with a wildcard value.
        assertFalse(PatternChecker.match(request, entry("/sport/*", "page=*")).isPresent());
        assertFalse(PatternChecker.match(request, entry("/spx*", null)).isPresent(), "only the star is stripped");
        assertFalse(PatternChecker.match(request, entry("*livx*", null)).isPresent(), "only the stars are stripped");
        assertFalse(PatternChecker.match(request, entry("/sport/*", "id={base64URL}")).isPresent(), "7 is no base64 URL");
        // A request with no path fails any path pattern.
        assertFalse(PatternChecker.match(RequestFilter.parse("example.com"), entry("/sport/*", null)).isPresent());

        // With neither path nor query the entry matches any request, and toJson gives null for
        // such a match.
        PatternChecker.PatternMatch any = PatternChecker.match(request, entry(null, null)).get();
        assertNull(PatternChecker.toJson(any));
    }

    /**
     * org.json's put with a null value removes the key, so a null path or query leaves that key
     * out of the entry.
     */
    private static JsonConfigView entry(String path, String query) {
        return new JsonConfigView(new JSONObject().put("domain", "example.com").put("path", path).put("query", query));
    }
}
