/*
 * Holds only the group's opening character, fixed at construction; no closing character or member
 * tokens are stored.
 */
package wc.reporter.parsers.configuration.tokens;

/**
 * Tokens that a log line encloses in a group, such as "[...]"; start is the group's opening character.
 */
public class GroupedTokens {

    private final char start;

    public GroupedTokens(char start) {
        this.start = start;
    }

    public char startGet() {
        return start;
    }
}
