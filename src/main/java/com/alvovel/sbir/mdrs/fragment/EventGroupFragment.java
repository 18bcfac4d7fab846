package com.alvovel.sbir.mdrs.fragment;

import com.alvovel.sbir.mdrs.activity.EventGroupDetailsActivity;
import com.alvovel.sbir.mdrs.data.model.EventGroup;

/**
 * A {@link BaseFragment} that shows an {@link EventGroup}.
 */
public abstract class EventGroupFragment extends BaseFragment {
    /** Fetches the parent activity's {@link EventGroup} when it's available. */
    @Override public final void onStart() {
        super.onStart();

        // The host must be an EventGroupDetailsActivity, or the cast throws. A null group is
        // skipped, so showEventGroup never receives null.
        EventGroup eventGroup = ((EventGroupDetailsActivity) getActivity()).eventGroup;
        if (eventGroup != null) {
            showEventGroup(eventGroup);
        }
    }

    /** Shows the given event group. */
    public abstract void showEventGroup(EventGroup eventGroup);
}
