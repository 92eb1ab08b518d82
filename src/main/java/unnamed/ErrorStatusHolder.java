/*
 * Keeps a service state and a list of recorded errors. The state is a volatile field that is read
 * and written without the lock, while the error list is only touched under the lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base implementation of a stateful service. Maintains the current state,
 * and keeps a list of pending errors.
 */
public class ErrorStatusHolder implements StatefulService {
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Throwable> errors = new ArrayList<>();
    private volatile State state = State.READY;

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }

    @Override
    public Collection<Throwable> getErrors() {
        // The copy is taken under the lock, so callers can iterate it while other threads keep
        // adding errors.
        final List<Throwable> snapshot = new ArrayList<>();

        final Lock lock = this.lock;
        lock.lock();
        try {
            snapshot.addAll(errors);
        } finally {
            lock.unlock();
        }
        return snapshot;
    }

    @Override
    public void addError(final Throwable e) {
        final Lock lock = this.lock;
        lock.lock();
        try {
            errors.add(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        final Lock lock = this.lock;
        lock.lock();
        try {
            // stop clears the errors but leaves the state unchanged.
            errors.clear();
        } finally {
            lock.unlock();
        }
    }
}
