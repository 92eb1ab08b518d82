/*
 * Lets a listener stop its own asynchronous request. ReportClient.performAsyncUpdate stores the
 * handle after starting the request, in a volatile field so that a cancel() from another thread
 * sees it; cancel() before then does nothing.
 */
package com.wc.reporter.metric.client;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.Cancellable;

/**
 * Listener of an asynchronous request that can cancel that request once it has been sent.
 */
public abstract class CancellableActionInterface<T> implements ActionListener<T> {

    private volatile Cancellable cancellable;

    void setCancellable(Cancellable cancellable) {
        this.cancellable = cancellable;
    }

    /**
     * Cancels the request sent with this listener; its onFailure then gets the cancellation.
     */
    public void cancel() {
        if (cancellable != null) {
            cancellable.cancel();
        }
    }
}
