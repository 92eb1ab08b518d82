/*
 * Runs the tasks of a subclass's broker on one thread that is started only when needed. Subclasses
 * name their event type and hand work to submit, which queues it behind the earlier tasks.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hands events on in tasks run one at a time, in the order submitted, on the broker's own daemon
 * thread, which ends after a minute without tasks.
 */
public abstract class EventBroker {

    /**
     * With no core threads, at most one thread and an unbounded queue, the first task starts the
     * single worker and later tasks wait in the queue. The thread factory, and so getEventType,
     * runs only when a worker is started, never during construction.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>(), task -> {
        Thread thread = new Thread(task, "EventBroker-" + getEventType().name());
        thread.setDaemon(true);
        return thread;
    });

    public abstract EventType getEventType();

    protected void submit(Runnable task) {
        executor.execute(task);
    }
}
