/*
 * Lets callers push documents straight into a load pipeline instead of fetching them. run only
 * records the success and error callbacks and then finishes at once. Each later addDocument hands
 * the text, keyed by the current date, to the recorded success callback, and failures go to the
 * recorded error callback. fireClear calls whichever clear listener was set last.
 */
package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An implementation of {@link ProcessStep} that allows direct addition of list documents
 */
public class AddableListLoader implements ProcessStep {
    private static final String loaderName = "AddableListLoader";

    /**
     * Each reference holds one callback, and every run or setClearListener call replaces the
     * previous one. The atomic references let other threads read them without locking.
     */
    private final AtomicReference<Resolver> documentCallback = new AtomicReference<>(null);
    private final AtomicReference<ErrorHandler> errorCallback = new AtomicReference<>(null);
    private final AtomicReference<ClearListener> clearListener = new AtomicReference<>(null);

    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public Result run(final LoadContext ctx, final Resolver onSuccess,
                      final ErrorHandler onError, final Callback onFinish) {
        // The context is not used, and onFinish runs synchronously before OK is returned.
        documentCallback.set(onSuccess);
        errorCallback.set(onError);

        onFinish.execute();
        return Result.OK;
    }

    public void addDocument(final String doc) {
        notifyNewDocument(doc);
    }

    public void setClearListener(final ClearListener listener) {
        clearListener.set(listener);
    }

    public void fireClear() {
        final ClearListener l = clearListener.get();
        if (l != null) {
            l.onClear();
        }
    }

    /**
     * A document that arrives before run has registered a resolver is dropped.
     */
    private void notifyNewDocument(final String docContent) {
        final Resolver cb = documentCallback.get();
        if (cb != null) {
            try {
                final LocalDate today = LocalDate.now();
                // The resolver's returned value is discarded. The key is today's date as eight
                // digits, year then month then day.
                cb.resolve(dateFormatter.format(today), docContent);
            } catch (Throwable t) {
                // Any Throwable from the resolver, Errors included, is logged only in debug mode
                // and is then forwarded to the error callback when one is set.
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().logException(loaderName, "callNewDoc", t);
                }
                reportError(t);
            }
        }
    }

    private void reportError(final Throwable t) {
        final ErrorHandler errCb = errorCallback.get();
        if (errCb != null) {
            errCb.handle(t);
        }
    }

    /**
     * Callback notified when the loader is cleared
     */
    public interface ClearListener {
        void onClear();
    }
}
