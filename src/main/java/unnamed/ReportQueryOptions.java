/*
 * A mutable holder that callers fill in before a report runs. The title is fixed when it is
 * constructed. The range, anonymity and URL format are set later and default to no range, real
 * user names and URLs on one line.
 */
package unnamed;

import java.time.ZonedDateTime;

/**
 * What one run of a report asks for: the report's title, the time range (null for no limit), and
 * how users and URLs are shown.
 */
public class ReportQueryOptions {

    private static final String WRAP_FORMAT = "wrap";
    private static final String TEXT_FORMAT = "text";

    private final String reportTitle;
    private ZonedDateTime from;
    private ZonedDateTime to;
    private boolean anonymousUsernames;
    private String urlFormat = "";

    public ReportQueryOptions(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    /**
     * The format is matched without regard to case, so "WRAP" and "Wrap" both select wrapping.
     * Null matches neither format.
     */
    public static boolean isWrapFormat(String urlFormat) {
        return WRAP_FORMAT.equalsIgnoreCase(urlFormat);
    }

    public static boolean isTextFormat(String urlFormat) {
        return TEXT_FORMAT.equalsIgnoreCase(urlFormat);
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public ZonedDateTime getFrom() {
        return from;
    }

    public ZonedDateTime getTo() {
        return to;
    }

    /**
     * Both ends are set together, and either one may be null to leave that side open.
     */
    public void setRange(ZonedDateTime from, ZonedDateTime to) {
        this.from = from;
        this.to = to;
    }

    public boolean isAnonymousUsernames() {
        return anonymousUsernames;
    }

    public void setAnonymousUsernames(boolean anonymousUsernames) {
        this.anonymousUsernames = anonymousUsernames;
    }

    /**
     * @return "wrap", "text", or anything else for URLs on one line
     */
    public String getUrlFormat() {
        return urlFormat;
    }

    public void setUrlFormat(String urlFormat) {
        this.urlFormat = urlFormat;
    }
}
