/*
 * Holds the name shared by the token classes: Token and CompositeToken extend BaseToken for the
 * name alone. ResultType has two values, unlike LogRecord.Result, which adds SKIP.
 */
package wc.reporter.parsers.configuration.tokens;

import java.util.Locale;

/**
 * A named token of a log line, with the names of the common record fields and the result values.
 */
public class BaseToken {

    /** The common fields; key() is the token name in a parsed row, e.g. "srcport". */
    public enum TokenName {
        DATETIME, IP, USER, SESSIONID, TYPE, CATEGORY, SRCPORT, PROTOCOL, URL, PORT, RESULTCODE, BYTES;

        public String key() {
            // Locale.ROOT keeps keys independent of the default locale; under a Turkish default,
            // IP would otherwise lower-case to a dotless ı.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum ResultType { ALLOWED, BLOCKED }

    private final String name;

    public BaseToken(String name) {
        this.name = name;
    }

    public String nameGet() {
        return name;
    }
}
