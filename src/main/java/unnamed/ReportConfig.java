/*
 * Holds fixed display settings: URLs are cut at 80 characters on one line or wrapped at 40 per
 * line. isEvaluation always returns true.
 */
package unnamed;

/**
 * How reports show their cells.
 */
public class ReportConfig {

    /**
     * How URLs are shown: cut to at most maxLength characters on one line, or broken into lines of
     * wrapLength characters.
     */
    public record UrlOptions(int maxLength, int wrapLength) {
    }

    private final UrlOptions urlOptions = new UrlOptions(80, 40);

    public UrlOptions getUrlOptions() {
        return urlOptions;
    }

    /**
     * No licence can be installed, so every install runs as an evaluation and its reports carry the
     * evaluation notice.
     */
    public boolean isEvaluation() {
        return true;
    }
}
