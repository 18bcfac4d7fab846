/*
 * Extends AsyncTaskLoader to cache the last result and to hold a result that finishes while
 * stopped until the next start. The public pending flag tracks whether a load is in flight. reload
 * marks the content changed. onStartLoading then replays any held result and starts a load when
 * the content changed or nothing is cached.
 */
package com.alvovel.sbir.mdrs.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An {@link AsyncTaskLoader} that keeps its last result and flags while a load runs.
 * Subclasses implement {@link #loadInBackground()}.
 */
public abstract class FlaggedLoader extends AsyncTaskLoader<Object> {
    /** True while a load runs. */
    public volatile boolean pending;

    private Object result;
    /** True while {@link #result} came in stopped and has not reached the LoaderManager, which
     *  keeps what it got: handing it over again would add rows twice to lists that append. */
    private boolean undelivered;

    public FlaggedLoader(Context context) {
        super(context);
    }

    /** Loads again: now if started, else when next started. */
    public final void reload() {
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        // Replays a result that finished while stopped, so the LoaderManager receives it once.
        if (undelivered) {
            deliverResult(result);
        }
        // Example: on the first start, result is null and a load is forced; a later start with a
        // cached result and no change only shows what is cached.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        pending = true;
        super.onForceLoad();
    }

    @Override
    public void deliverResult(Object data) {
        // Cleared before the reset check so that a load finishing after a reset cannot leave
        // pending stuck at true.
        pending = false;
        if (isReset()) {
            return;
        }
        result = data;
        // True only when the result arrived while stopped.
        undelivered = !isStarted();
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(Object data) {
        // A cancelled load delivers nothing, so the flag is cleared here instead.
        pending = false;
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Dropping the cache makes the next start load afresh.
        onStopLoading();
        result = null;
    }
}
