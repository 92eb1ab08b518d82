/*
 * Base for timed jobs: a subclass supplies its name, first date, repeat delay and its work, and
 * run() calls doTask while logging any RuntimeException under the task's name. If the task runs on
 * a java.util.Timer, an uncaught exception would end the timer's thread and cancel its other
 * tasks.
 */
package unnamed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimerTask;

/**
 * A task that the scheduler runs first at its first date and then after each repeat delay.
 */
public abstract class ScheduledTask extends TimerTask {

    public abstract String getName();

    public abstract Date getFirstDate();

    public abstract long getRepeatDelay();

    public abstract void doTask();

    @Override
    public void run() {
        try {
            doTask();
        } catch (RuntimeException e) {
            AppLogger.getInstance().logException(getName(), "run", e);
        }
    }

    /**
     * @return the next time, now or later, that the server's clock shows the hour given
     */
    protected Date nextRunAt(int hourOfDay) {
        // Example: at 14:30 with hourOfDay 9, today's 09:00 is already past, so the next run is
        // tomorrow at 09:00; at 08:00 it stays today.
        LocalDateTime next = LocalDate.now().atTime(hourOfDay, 0);
        if (next.isBefore(LocalDateTime.now())) {
            next = next.plusDays(1);
        }
        // Uses the server's default zone, not a product's "timeZone" setting.
        return Date.from(next.atZone(ZoneId.systemDefault()).toInstant());
    }
}
