/*
 * Shows the user name, unit name and priority flag of an event group, and lets the user toggle the
 * flag. showEventGroup fills the views, which exist only after onViewCreated has run, and makes
 * the flag visible. A tap flips the flag on the activity's shared eventGroup object and updates
 * the flag's selected state at once. The group is then saved on a new thread, so the screen does
 * not wait for the database.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.EventGroupDetailsActivity;
import com.alvovel.sbir.mdrs.data.model.EventGroup;

public class EventGroupDetailsOverviewFragment extends EventGroupFragment {

    private TextView userNameView;
    private TextView unitNameView;
    private ImageView flagView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_group_details_overview, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userNameView = (TextView) view.findViewById(R.id.event_group_details_user_name);
        unitNameView = (TextView) view.findViewById(R.id.event_group_details_unit_name);
        flagView = (ImageView) view.findViewById(R.id.event_group_details_flag);
        flagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EventGroup eventGroup = ((EventGroupDetailsActivity) getActivity()).eventGroup;
                // The object changed is the activity's own eventGroup, so other code reading that
                // field sees the new flag before the save completes.
                eventGroup.setPriorityFlag(!eventGroup.isPriorityFlag());

                flagView.setSelected(eventGroup.isPriorityFlag());

                new Thread() {
                    @Override
                    public void run() {
                        getMdrsApplication().database.save(eventGroup);
                    }
                }.start();
            }
        });
    }

    @Override
    public final void showEventGroup(EventGroup eventGroup) {
        userNameView.setText(eventGroup.getUserName());

        unitNameView.setText(eventGroup.getUnitName());

        flagView.setSelected(eventGroup.isPriorityFlag());
        flagView.setVisibility(View.VISIBLE);
    }
}
