/*
 * Parses substitution rules into three parallel lists that share the same index. apply runs the
 * rules in sequence, and each rule works on the previous rule's output.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites text by substitution rules written "/regex/replacement/flags" (flags: i ignores case,
 * g replaces every match, else the first). The rules apply in the order added.
 */
public class RegexRewriter {

    private final List<Pattern> patterns = new ArrayList<>();
    private final List<String> replacements = new ArrayList<>();
    private final List<Boolean> global = new ArrayList<>();

    public void addRule(String rule) {
        // The rule's first character is the delimiter, so "#a/b#c#g" uses "#". An empty rule
        // throws.
        final char delimiter = rule.charAt(0);
        final List<String> parts = new ArrayList<>();
        final StringBuilder part = new StringBuilder();
        for (int i = 1; i < rule.length(); i++) {
            final char c = rule.charAt(i);
            // A backslash before the delimiter gives a literal delimiter. Any other backslash
            // passes through to the regex unchanged.
            if (c == '\\' && i + 1 < rule.length() && rule.charAt(i + 1) == delimiter) {
                part.append(delimiter);
                i++;
            } else if (c == delimiter && parts.size() < 2) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        final String flags = part.toString();
        patterns.add(Pattern.compile(parts.get(0), flags.contains("i") ? Pattern.CASE_INSENSITIVE : 0));
        replacements.add(parts.get(1));
        global.add(flags.contains("g"));
    }

    public String apply(String text) {
        String result = text;
        for (int i = 0; i < patterns.size(); i++) {
            final Matcher matcher = patterns.get(i).matcher(result);
            // The replacement follows Matcher rules: $1 refers to a group, and a literal $ or
            // backslash has to be escaped.
            result = global.get(i) ? matcher.replaceAll(replacements.get(i)) : matcher.replaceFirst(replacements.get(i));
        }
        return result;
    }
}
