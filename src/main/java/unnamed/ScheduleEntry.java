/*
 * An immutable pairing of a ReportSchedule with its stored settings as ScheduleManager reads them.
 * The schedule itself stays mutable, because its last run is updated in place.
 */
package unnamed;

/**
 * A stored report schedule: when it runs, whether it is on, the title of its report, and the
 * output file, under &lt;myfiles&gt;/reports, whose extension (.html, .zip or .pdf) picks the
 * format.
 */
public class ScheduleEntry {

    private final ReportSchedule schedule;
    private final boolean enabled;
    private final String reportTitle;
    /**
     * A file name relative to the reports folder; ScheduleManager joins it onto that folder when
     * it creates a job.
     */
    private final String output;

    public ScheduleEntry(ReportSchedule schedule, boolean enabled, String reportTitle, String output) {
        this.schedule = schedule;
        this.enabled = enabled;
        this.reportTitle = reportTitle;
        this.output = output;
    }

    public ReportSchedule getSchedule() {
        return schedule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getOutput() {
        return output;
    }
}
