/*
 * Holds a substring of a source line, given as start and end offsets, together with the grouped
 * tokens it belongs to. Text is set either directly or later by extractText, which can also strip
 * the group's start character.
 */
package unnamed;

import java.util.regex.Pattern;

import wc.reporter.parsers.configuration.tokens.GroupedTokens;

/**
 * Holds a slice of text together with its start and end positions
 * and the grouped tokens it belongs to.
 */
public class RegexSlice {
    private final GroupedTokens tokens;
    private String text;
    private final int start;
    private final int end;
    private Pattern pattern;

    public RegexSlice(GroupedTokens tokens, boolean slicePattern, int start, int end) {
        this.tokens = tokens;
        this.start = start;
        this.end = end;

        // The pattern is compiled only when slicePattern is set and tokens exist; otherwise
        // extractText keeps the substring as is.
        if ( null != tokens && slicePattern )
            pattern = Pattern.compile( toPatternChar( tokens.startGet() ) );
    }

    /**
     * Text stays null here until extractText is called.
     */
    public RegexSlice(int start, int end) {
        this.tokens = null;
        this.start = start;
        this.end = end;
    }

    public RegexSlice(String text, GroupedTokens tokens) {
        this.tokens = tokens;
        this.text = text;
        this.start = 0;
        this.end = text.length();
    }

    /**
     * Start and end must lie within the source with start not after end, or substring throws. For
     * example, with start 2 and end 6, "a[bcd]e" gives "bcd]", and a '[' group start then leaves
     * "bcd]".
     */
    public RegexSlice extractText(String source) {
        text = source.substring(start, end);

        // strip the first occurrence of the group start character
        if ( null != pattern )
            text = pattern.matcher(text).replaceFirst("");

        return this;
    }

    public GroupedTokens getTokens() { return tokens; }
    public String getText() { return text; }
    public int getStart() { return start; }
    public int getEnd() { return end; }

    /**
     * Brackets are escaped with a backslash, and other characters are wrapped in a character
     * class, so '(' becomes "[(]" and matches literally.
     */
    private static String toPatternChar(char ch) {
        switch (ch) {
            case '[':
            case ']':
                return "\\" + ch;
            default:
                return "[" + ch + "]";
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
