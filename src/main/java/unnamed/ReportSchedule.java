/*
 * Holds one schedule, and isDue decides whether a run is owed. Only lastRun changes after
 * construction, through setLastRun.
 */
package unnamed;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Set;

/**
 * When a schedule runs: at a time of day, on the days of the week given (every day when none are
 * given). It is due when the last such time up to now is later than its last run.
 */
public class ReportSchedule {

    private final int id;
    private final String name;
    private final LocalTime time;
    private final Set<DayOfWeek> days;
    private ZonedDateTime lastRun;

    public ReportSchedule(int id, String name, LocalTime time, Set<DayOfWeek> days, ZonedDateTime lastRun) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.days = days;
        this.lastRun = lastRun;
    }

    public boolean isDue(ZonedDateTime now) {
        // Walks back from today, at most seven days, to the latest planned time at or before now.
        // Going back seven days finds this weekday's time from last week when today's time has not
        // come yet. For example, a daily 06:00 schedule checked at 05:00 finds yesterday's 06:00.
        // It is due if lastRun is earlier than that.
        for (int back = 0; back <= 7; back++) {
            LocalDate day = now.toLocalDate().minusDays(back);
            ZonedDateTime planned = day.atTime(time).atZone(now.getZone());
            if ((days.isEmpty() || days.contains(day.getDayOfWeek())) && !planned.isAfter(now)) {
                // Only the most recent planned time is compared, so several missed times still
                // count as one due run.
                return lastRun == null || lastRun.isBefore(planned);
            }
        }
        return false;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LocalTime getTime() {
        return time;
    }

    public Set<DayOfWeek> getDays() {
        return days;
    }

    public ZonedDateTime getLastRun() {
        return lastRun;
    }

    public void setLastRun(ZonedDateTime lastRun) {
        this.lastRun = lastRun;
    }
}
