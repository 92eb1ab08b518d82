/*
 * Matches a stored list entry's path and query patterns against a request filter rule and
 * describes a hit as a PatternMatch. match parses the entry's PATH with UrlPattern.parsePath. When
 * the entry has a QUERY, match builds a QueryMatcher, and all of its per-argument rules must match
 * the rule's query; the QueryMatcher can also capture a URL carried in an argument. toJson turns a
 * match into its JSON view and skips path-only wildcard hits.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import org.json.JSONObject;

public class PatternChecker {
  private static final String PATTERN_CHECKER_NAME = "PatternChecker";
  private PatternChecker() {
    // Prevent instantiation
  }

  @Getter
  public static class PatternMatch {
    private final String pattern;
    private final String value;
    private final int type;
    private final int queryCount;

    public PatternMatch(final UrlPattern pattern, final int queryCount, final String value) {
      this.pattern = pattern.getPattern();
      this.type = pattern.getMatchTypeOrdinal();
      this.queryCount = queryCount;
      this.value = value;
    }
  }

  public static JSONObject toJson(final PatternMatch value) {
    // A match on the bare wildcard path with no query rules has nothing to report, so null is
    // returned. Otherwise a null pattern text is shown as *.
    if (value.getType() == DomainParser.MatchType.ANY.ordinal() && value.queryCount == 0) {
      return null;
    }
    final JSONObject view = new JSONObject();
    view.put("pattern", value.pattern != null ? value.pattern : "*");
    view.put("type", value.type);
    view.put("numberofqueries", value.queryCount);
    return view;
  }

  public static class QueryMatcher {
    /**
     * UrlPattern lower-cases rule values, so these markers are compared ignoring case.
     */
    private static final String BASE64_URL_MARKER = "{base64URL}";
    private static final String URL_MARKER = "{URL}";
    private final Map<String, UrlPattern> rules;
    /**
     * URL captured by the last matches call. It is null after a failed match and keeps its
     * previous value when no marker rule applies.
     */
    private String value;

    public QueryMatcher() {
      rules = new HashMap<>();
      value = null;
    }

    public final void addRule(final String arg, final UrlPattern pattern) {
      rules.put(arg, pattern);
    }

    public final boolean matches(final String url) {
      // Argument names from the URL are lower-cased, so rule keys must be lower case to be found;
      // parse produces them that way.
      final Map<String,String> args = UrlPattern.parseQuery(url);
      // Every rule must be satisfied. With no rules the loop is skipped and the result is true.
      for (Map.Entry<String,UrlPattern> entry: rules.entrySet()) {
        final String queryArg = args.get(entry.getKey());
        if (queryArg == null) {
          // Rule specifies an argument not in input URL
          value = null;
          return false;
        }
        final String rulePattern = entry.getValue().getPattern();
        // A marker rule is an EXACT pattern on the marker text, so this test normally fails for it
        // and the marker branches below handle it.
        if (entry.getValue().matches(queryArg)) {
          // Concrete value match - keep going
          continue;
        }

        if (rulePattern.equalsIgnoreCase(BASE64_URL_MARKER)) {
          // Argument value is a base64-encoded URL
          try {
            // Decoded as URL-safe Base64 into UTF-8 text and kept as the captured value. With
            // several marker rules, the one visited last in HashMap order wins.
            value = new String(Base64.getUrlDecoder().decode(queryArg), Charsets.UTF_8);
          } catch (IllegalArgumentException e) {
            // Not base64 text, so the argument doesn't match
            value = null;
            return false;
          }
          continue;
        } else if (rulePattern.equalsIgnoreCase(URL_MARKER)) {
          // Argument value must be an URL
          value = queryArg;
          continue;
        }

        // Value doesn't match
        value = null;
        return false;
      }
      // Everything must've matched
      return true;
    }

    public Map<String, UrlPattern> getRules() {
      return rules;
    }

    public String getValue() {
      return value;
    }

    /**
     * Builds one rule per query argument, reading each value as a wildcard; e.g. id=* gives an ANY
     * rule, and ref={URL} gives an EXACT rule on the marker text.
     */
    public static QueryMatcher parse(final String query) {
      QueryMatcher matcher = new QueryMatcher();
      UrlPattern.parseQuery(query).entrySet()
        .stream()
        .forEach(entry ->
          matcher.addRule(entry.getKey(), UrlPattern.parseWildcard(entry.getValue())));
      return matcher;
    }
  }

  public static Optional<PatternChecker.PatternMatch> match(
    final RequestFilter.FilterRule rule,
    final ListEntry<?> value) {
    UrlPattern path = UrlPattern.parsePath(value.getString(AbstractListService.EntryField.PATH.key()));
    // The entry's PATH is parsed into the pattern, and the rule's path is the value tested against
    // it.
    if (path.matches(rule.getPath())) {
      if (value.getString(AbstractListService.EntryField.QUERY.key()) == null) {
        // Full path match with no query
        return Optional.of(new PatternMatch(path, 0, null));
      } else {
        // Try matching query
        QueryMatcher matcher = QueryMatcher.parse(value.getString(AbstractListService.EntryField.QUERY.key()));
        if (matcher.matches(rule.getQuery())) {
          // queryCount is the number of query rules, all of which matched, and the value is any
          // URL that a marker rule captured.
          return Optional.of(new PatternMatch(path, matcher.getRules().size(), matcher.getValue()));
        }
      }
    }
    return Optional.empty();
  }
}
