package com.alvovel.sbir.mdrs.fragment;

import com.alvovel.sbir.mdrs.activity.PersonnelDetailsActivity;
import com.alvovel.sbir.mdrs.data.model.Personnel;

/**
 * A {@link BaseFragment} that shows a {@link Personnel}.
 */
public abstract class PersonnelFragment extends BaseFragment {
    /** Fetches the parent activity's {@link Personnel} when it's available. */
    @Override public final void onStart() {
        super.onStart();

        // The host must be a PersonnelDetailsActivity, or the cast throws. A null personnel is
        // skipped, so showPersonnel never receives null.
        Personnel personnel = ((PersonnelDetailsActivity) getActivity()).personnel;
        if (personnel != null) {
            showPersonnel(personnel);
        }
    }

    /** Shows the given Personnel */
    public abstract void showPersonnel(Personnel personnel);
}
