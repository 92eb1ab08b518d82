/*
 * Debounces tasks by key on a shared scheduled pool. schedule stores the task as the key's latest
 * and books one run after the delay only when no task of that key was already waiting. When the
 * run fires, it takes and runs whatever task is stored for the key at that moment.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks by key after a delay. A task scheduled while another of its key waits replaces
 * it, so each key runs at most once a delay, with its latest task.
 */
public class DelayedRunner {

    private final ScheduledExecutorService executor;
    private final long delay;
    private final TimeUnit unit;
    private final Map<String, Runnable> waiting = new ConcurrentHashMap<>();

    public DelayedRunner(int threads, int delay, TimeUnit unit) {
        this.executor = new ScheduledThreadPoolExecutor(threads, task -> {
            final Thread thread = new Thread(task, "DelayedRunner");
            thread.setDaemon(true);
            return thread;
        });
        this.delay = delay;
        this.unit = unit;
    }

    public void schedule(String key, Runnable task) {
        // put returns the replaced task, and non-null means a run is already booked and will pick
        // this task up; for example, tasks A then B for one key within the delay run only B, once.
        if (waiting.put(key, task) == null) {
            executor.schedule(() -> {
                // Removing before running lets a task scheduled during the run book a fresh delay.
                final Runnable latest = waiting.remove(key);
                if (latest != null) {
                    latest.run();
                }
            }, delay, unit);
        }
    }
}
