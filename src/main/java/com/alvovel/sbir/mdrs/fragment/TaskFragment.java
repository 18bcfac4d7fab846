package com.alvovel.sbir.mdrs.fragment;

import com.alvovel.sbir.mdrs.loader.FlaggedLoader;

/**
 * A {@link BaseFragment} that holds a loader task.
 */
public abstract class TaskFragment extends BaseFragment {
    /** The associated loader. */
    protected FlaggedLoader task;

    /**
     * Calls through to the loader unless it is flagged as pending.
     */
    public final void reloadTask() {
        // With no loader assigned yet, this does nothing, the same as when the loader is pending.
        if (task != null && !task.pending) {
            task.onContentChanged();
        }
    }
}
