/*
 * Holds the settings a parser reads to split a text log into records; no parsing happens here. The
 * format keeps its collections and map as passed in, and only synchronous can change after
 * construction. Token compiles its expression once when it is made, CompositeToken names the
 * tokens it joins, and MultiLineConfig gives lines the ids that Token.lineIdGet refers to.
 */
package wc.reporter.parser;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import wc.reporter.parsers.configuration.tokens.BaseToken;

/**
 * The format of a text log: its tokens, the tokens composed of others, the result each result code
 * stands for (codes not listed are ALLOWED) and, for records over several lines, the multi-line
 * settings (null for one record a line).
 */
public class LogfileConfiguration {

    private final String configName;
    private final Collection<Token> tokens;
    private final Collection<CompositeToken> compositeTokens;
    private final Map<String, LogRecord.Result> resultMap;
    private final MultiLineConfig multiLineConfig;
    /**
     * Defaults to true; the setter below is the only way to change it, and this class has no
     * getter for it.
     */
    private boolean synchronous = true;

    /**
     * The collections and the map are stored by reference, so later changes the caller makes to
     * them reach this format.
     */
    public LogfileConfiguration(String configName, Collection<Token> tokens, Collection<CompositeToken> compositeTokens,
                                Map<String, LogRecord.Result> resultMap, MultiLineConfig multiLineConfig) {
        this.configName = configName;
        this.tokens = tokens;
        this.compositeTokens = compositeTokens;
        this.resultMap = resultMap;
        this.multiLineConfig = multiLineConfig;
    }

    public String configNameGet() {
        return configName;
    }

    public void synchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public Collection<Token> tokensGet() {
        return tokens;
    }

    public Collection<CompositeToken> compositeTokensGet() {
        return compositeTokens;
    }

    public Map<String, LogRecord.Result> resultMapGet() {
        return resultMap;
    }

    public MultiLineConfig multiLineConfigGet() {
        return multiLineConfig;
    }

    /**
     * A token's value is the first group (else the whole match) of its regex found in a line. A
     * keyword token is tried on every line with its keyword expression; any other token only on the
     * lines of its line id (multi-line logs) or on every line.
     */
    public static class Token extends BaseToken {
        /**
         * Compiled once in the constructor; a Pattern can be shared by threads as long as each
         * thread uses its own Matcher.
         */
        private final Pattern pattern;
        private final String keywordExpression;
        private final String lineId;

        public Token(String name, String regex, String keywordExpression, String lineId) {
            super(name);
            this.keywordExpression = keywordExpression;
            this.lineId = lineId;
            // A non-null keyword expression replaces the regex. Token("user", "user=(\S+)", null,
            // null) compiles user=(\S+), whereas a keyword expression is compiled in place of any
            // regex given. If both are null, Pattern.compile throws, and a malformed expression
            // throws PatternSyntaxException here.
            this.pattern = Pattern.compile(null != keywordExpression ? keywordExpression : regex);
        }

        public Pattern patternGet() {
            return pattern;
        }

        /**
         * Null for a plain token; a non-null value makes this a keyword token whose pattern is
         * this expression.
         */
        public String keywordExpressionGet() {
            return keywordExpression;
        }

        /**
         * Compared with the ids that MultiLineConfig's tokenLineMap gives to lines.
         */
        public String lineIdGet() {
            return lineId;
        }
    }

    /**
     * A token whose value joins the values of its parts with a space; a part "a|b" takes a or b.
     */
    public static class CompositeToken extends BaseToken {
        /**
         * Each entry is a token name or alternatives split by |, such as "date|time"; stored as
         * given.
         */
        private final Collection<String> tokenNames;

        public CompositeToken(String name, Collection<String> tokenNames) {
            super(name);
            this.tokenNames = tokenNames;
        }

        public Collection<String> tokenNamesGet() {
            return tokenNames;
        }
    }

    /**
     * Multi-line settings: the line id of each regex that a whole line matches, the token whose value
     * ties the lines of one record, the regex of a record's last line, and whether a line holds
     * only one token.
     */
    public static class MultiLineConfig {
        /**
         * Keys are regexes that a whole line must match; values are the line ids that
         * Token.lineIdGet refers to.
         */
        private final Map<String, String> tokenLineMap;
        private final Token idToken;
        /**
         * Kept as a string and not compiled here, unlike Token's pattern, so a malformed regex is
         * not caught at construction.
         */
        private final String endOfRecordRegex;
        private final boolean oneTokenPerLine;

        public MultiLineConfig(Map<String, String> tokenLineMap, Token idToken, String endOfRecordRegex, boolean oneTokenPerLine) {
            this.tokenLineMap = tokenLineMap;
            this.idToken = idToken;
            this.endOfRecordRegex = endOfRecordRegex;
            this.oneTokenPerLine = oneTokenPerLine;
        }

        public Map<String, String> tokenLineMapGet() {
            return tokenLineMap;
        }

        public Token idTokenGet() {
            return idToken;
        }

        public String endOfRecordRegexGet() {
            return endOfRecordRegex;
        }

        public boolean isOneTokenPerLine() {
            return oneTokenPerLine;
        }
    }
}
