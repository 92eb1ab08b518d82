/*
 * Represents one lower-cased pattern plus a DomainParser.MatchType and tests strings against it,
 * lower-casing the tested text too. The static parsers turn star wildcards into a pattern and a
 * match type: parsePath handles path forms with an optional leading slash before the star, and
 * parseWildcard handles plain stars. parseQuery splits a query string into a map from lower-cased
 * name to raw value, which PatternChecker uses.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UrlPattern {
  private static final String URL_PATTERN_NAME = "UrlPattern";
  private final String pattern;
  private final DomainParser.MatchType matchType;

  public UrlPattern(final String pattern, final DomainParser.MatchType matchType) {
    this.pattern = normalize(pattern);
    this.matchType = matchType;
  }

  public String getPattern() {
    return pattern;
  }

  public int getMatchTypeOrdinal() {
    return matchType.ordinal();
  }


  public boolean matches(final String arg) {
    return matchType.matches(pattern, normalize(arg));
  }

  private static String normalize(final String arg) {
    // Lower-cases with a fixed English locale so results don't depend on the default locale. Null
    // passes through, which is how wildcard patterns keep a null pattern.
    return arg != null ? arg.toLowerCase(Locale.ENGLISH) : arg;
  }

  public static UrlPattern parsePath(final String path) {
    if (path == null || "/*".equals(path) || "*".equals(path)) {
      // Wildcard all
      return new UrlPattern(null, DomainParser.MatchType.ANY);
    }

    final int length = path.length();
    final boolean beginsWithStar = path.startsWith("/*") || path.startsWith("*");
    final boolean endsWithStar = path.endsWith("*");
    // A trailing "/*" is stripped whole, else just the star
    final int trailingLength = path.endsWith("/*") ? 2 : 1;
    if (beginsWithStar && endsWithStar) {
      // Contains
      final boolean leadingSlash = path.charAt(0) == '/';
      return new UrlPattern(path.substring(leadingSlash ? 2 : 1, length - trailingLength), DomainParser.MatchType.CONTAINS);
    } else if (endsWithStar) {
      // Starts with
      return new UrlPattern(path.substring(0, length - trailingLength), DomainParser.MatchType.STARTS_WITH);
    } else if (beginsWithStar) {
      // Ends with
      final boolean leadingSlash = path.charAt(0) == '/';
      return new UrlPattern(path.substring(leadingSlash ? 2 : 1), DomainParser.MatchType.ENDS_WITH);
    } else {
      // Must match exactly
      return new UrlPattern(path, DomainParser.MatchType.EXACT);
    }
  }

  public static UrlPattern parseWildcard(final String path) {
    // Same star rules as parsePath but without slash handling; e.g. *abc* gives CONTAINS abc, and
    // abc* gives STARTS_WITH abc.
    if (path == null || "*".equals(path)) {
      // Wildcard all
      return new UrlPattern(null, DomainParser.MatchType.ANY);
    }

    final int length = path.length();
    final boolean beginsWithStar = path.startsWith("*");
    final boolean endsWithStar = path.endsWith("*");
    if (beginsWithStar && endsWithStar) {
      // Contains
      return new UrlPattern(path.substring(1, length - 1), DomainParser.MatchType.CONTAINS);
    } else if (endsWithStar) {
      // Starts with
      return new UrlPattern(path.substring(0, length - 1), DomainParser.MatchType.STARTS_WITH);
    } else if (beginsWithStar) {
      // Ends with
      return new UrlPattern(path.substring(1), DomainParser.MatchType.ENDS_WITH);
    } else {
      // Must match exactly
      return new UrlPattern(path, DomainParser.MatchType.EXACT);
    }
  }

  public static Map<String,String> parseQuery(final String query) {
    Map<String,String> args = new HashMap<>();
    // A null query gives an empty map.
    if (query != null) {
      String[] queryArgs = query.split("&");
      for (String arg : queryArgs) {
        String[] kv = arg.split("="); // Sometimes when parsing it creates array of empty string values
        // An argument that is only = splits to an empty array and is skipped; abc maps to empty
        // text, and a=b=c keeps only b.
        if (kv.length > 0) {
          // Only names are lower-cased, and a repeated name keeps its last value.
          args.put(normalize(kv[0]), kv.length > 1 ? kv[1] : "");
        }
      }
    }

    return args;
  }
}
