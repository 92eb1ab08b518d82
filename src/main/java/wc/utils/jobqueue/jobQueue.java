/*
 * A single worker thread takes jobs from a FIFO blocking queue and runs them one after another,
 * while enqueue, searchQueue and getCurrentRunningData may be called from other threads. enqueue
 * numbers jobs from an atomic counter, and the worker publishes the job it is running in running.
 * start and stop are synchronized: stop interrupts and forgets the worker, which leaves its loop
 * once it is no longer registered, and a later start joins that old thread first. Queued jobs stay
 * in place while the queue is stopped.
 */
package wc.utils.jobqueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import unnamed.AppLogger;
import unnamed.CancellationToken;
import unnamed.QueueSearchResult;

/**
 * The server's job queue: one worker thread runs the enqueued jobs in the order they came.
 */
public final class jobQueue {

    private static final String CLASS_NAME = "jobQueue";
    private static final jobQueue INSTANCE = new jobQueue();

    private final BlockingQueue<CancellationToken> queue = new LinkedBlockingQueue<>();
    /**
     * Ids start at 1, so they never clash with -1, the value enqueue treats as not yet queued.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Volatile, because the worker writes it and other threads read it without locking.
     */
    private volatile CancellationToken running;
    /**
     * Volatile, because runJobs compares it with its own thread outside the lock.
     */
    private volatile Thread worker;
    /**
     * Read and written only inside the synchronized start and stop, so it needs no volatile.
     */
    private Thread stopped;

    private jobQueue() {
    }

    public static jobQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the worker, if it is not running yet.
     */
    public synchronized void start() {
        // A second start while a worker is registered does nothing, so only one worker is ever
        // registered.
        if (worker == null) {
            // A stopped worker ends after the job it runs; the new one waits for it, so that one
            // worker runs the jobs at a time.
            Thread previous = stopped;
            worker = new Thread(() -> {
                try {
                    if (previous != null) {
                        previous.join();
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting comes from a stop that follows quickly; the new
                    // thread then ends without running any jobs.
                    return;
                }
                runJobs();
            }, "jobQueue");
            // Daemon, so it never holds the JVM open.
            worker.setDaemon(true);
            worker.start();
            AppLogger.getInstance().info(CLASS_NAME, "start", "Job queue started");
        }
    }

    /**
     * Stops the worker after the job it is running.
     */
    public synchronized void stop() {
        if (worker != null) {
            // Wakes a worker idle in take. A worker inside a job keeps running it, though the
            // interrupt flag stays set and can end blocking calls inside performJob.
            worker.interrupt();
            // Kept so that the next start can join this thread before its own worker runs jobs.
            stopped = worker;
            worker = null;
            AppLogger.getInstance().info(CLASS_NAME, "stop", "Job queue stopped");
        }
    }

    /**
     * Adds a job at the end of the queue.
     *
     * @param job the job
     * @param notify whether the queue logs the new job
     * @return the job's id, or -1 when the job is refused (null or already queued)
     */
    public int enqueue(CancellationToken job, boolean notify) {
        // -1 marks a job not yet queued; a job that already got an id here is refused, as is null.
        if (job == null || job.getId() != -1) {
            return -1;
        }
        // The id is set before add, so the worker only ever takes a job that already has its id.
        job.setId(nextId.getAndIncrement());
        queue.add(job);
        if (notify) {
            AppLogger.getInstance().info(CLASS_NAME, "enqueue", "Queued job " + job);
        }
        return job.getId();
    }

    /**
     * Finds the jobs that match.
     *
     * @param waitingOnly true for the waiting jobs only, false for the running one too
     */
    public QueueSearchResult searchQueue(Predicate<CancellationToken> predicate, boolean waitingOnly) {
        // A snapshot in queue order; the running job, when included, goes first.
        List<CancellationToken> matches = new ArrayList<>(queue);
        CancellationToken current = running;
        if (!waitingOnly && current != null) {
            matches.add(0, current);
        }
        // Keeps only the matching jobs, in their order.
        matches.removeIf(predicate.negate());
        return new QueueSearchResult(matches);
    }

    /**
     * @return the job the worker is running, or null
     */
    public CancellationToken getCurrentRunningData() {
        return running;
    }

    private void runJobs() {
        // Ends once stop has unregistered this thread, at the latest after the job in hand.
        while (worker == Thread.currentThread()) {
            CancellationToken job;
            try {
                // Blocks while the queue is empty; stop's interrupt ends the thread here.
                job = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            running = job;
            try {
                // A cancelled job is not run but is still logged, with whatever successful flag
                // and message it already had.
                if (!job.isCancelled()) {
                    job.setSuccessful(job.performJob());
                }
                AppLogger.getInstance().info(CLASS_NAME, "runJobs", "Job " + job + " finished, successful ("
                        + job.isSuccessful() + "): " + job.getMessage());
            } catch (RuntimeException e) {
                job.setSuccessful(false);
                job.setMessage(e.toString());
                AppLogger.getInstance().exception(CLASS_NAME, "runJobs", e);
            } finally {
                // Cleared after every job, so running is null between jobs.
                running = null;
            }
        }
    }
}
