/*
 * Adds two reload triggers to FlaggedLoader: an optional reload on every start, and a repeating
 * tick on the main looper that marks the content changed once per interval. The tick is scheduled
 * in onStartLoading and removed in onStopLoading, so a stopped loader never reloads by itself. The
 * one- and two-argument constructors pass an interval of 0, which disables the tick.
 */
package com.alvovel.sbir.mdrs.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A {@link FlaggedLoader} that, given a refresh interval in minutes, reloads itself at that
 * interval while started, so texts such as "x minutes ago" stay current.
 */
public abstract class TimedLoader extends FlaggedLoader {
    private final long intervalMillis;
    private final boolean reloadOnStart;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each tick calls onContentChanged, which loads at once while the loader is started, then
     * schedules itself again, so ticks repeat until they are removed.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
            handler.postDelayed(this, intervalMillis);
        }
    };

    public TimedLoader(Context context) {
        this(context, 0, false);
    }

    /**
     * @param reloadOnStart whether each start loads again rather than only showing the kept
     *                      result (the screen returning to the foreground shows fresh data)
     */
    public TimedLoader(Context context, boolean reloadOnStart) {
        this(context, 0, reloadOnStart);
    }

    /**
     * @param intervalMinutes the refresh interval while started; 0 for none
     */
    public TimedLoader(Context context, long intervalMinutes, boolean reloadOnStart) {
        super(context);
        // Example: 5 minutes gives 5 × 60 × 1000 = 300000 ms; 0 stays 0 and leaves the timer off.
        this.intervalMillis = intervalMinutes * 60 * 1000;
        this.reloadOnStart = reloadOnStart;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // forceLoad sets pending through onForceLoad, so this is skipped when super.onStartLoading
        // has just started a load or one is still running.
        if (reloadOnStart && !pending) {
            forceLoad();
        }
        if (intervalMillis > 0) {
            // Removing the tick first keeps at most one tick queued when start runs again without
            // a stop.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, intervalMillis);
        }
    }

    @Override
    protected void onStopLoading() {
        // Removed before stopping so no further onContentChanged is queued while stopped.
        handler.removeCallbacks(tick);
        super.onStopLoading();
    }
}
