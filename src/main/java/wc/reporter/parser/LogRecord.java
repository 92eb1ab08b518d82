/*
 * Holds one parsed record in final fields set once. The token map is kept by reference, so changes
 * the caller makes to it show through getTokens.
 */
package wc.reporter.parser;

import java.util.Map;

/**
 * One parsed log record: its token values and the result its result code stands for.
 */
public class LogRecord {

    public enum Result { ALLOWED, BLOCKED, SKIP }

    private final Map<String, String> tokens;
    private final Result result;
    /**
     * The raw code stays beside the result it was mapped to.
     */
    private final String resultCode;

    public LogRecord(Map<String, String> tokens, Result result, String resultCode) {
        this.tokens = tokens;
        this.result = result;
        this.resultCode = resultCode;
    }

    public Map<String, String> getTokens() {
        return tokens;
    }

    public Result getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }
}
