/*
 * cleanseInputParameter removes every <, >, ", ' and ` anywhere in the text before trimming; a
 * null value throws.
 */
package wc.jetty.jal.cloud;

/**
 * Input from the web UI.
 */
public final class Configs {

    private Configs() {
    }

    /**
     * @return the text without markup and quote characters, trimmed
     */
    public static String cleanseInputParameter(String value) {
        return value.replaceAll("[<>\"'`]", "").trim();
    }
}
