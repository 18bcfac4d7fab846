/*
 * Shows the body-load view for one event group, together with a left/right shoulder choice.
 * showEventGroup takes the side from the group's personnel, defaulting to left when there is none,
 * checks the matching radio button and places the group's head, shoulder and chest events into the
 * BodyLoad's three slots. A radio click changes the displayed side at once. If the activity's
 * event group has personnel, the click also stores the choice on it and saves it on a background
 * thread.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.EventGroupDetailsActivity;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.widget.BodyLoad;

public class EventGroupDetailsBodyLoadFragment extends EventGroupFragment implements View.OnClickListener {
    private RadioButton leftButton;
    private RadioButton rightButton;
    private BodyLoad bodyLoad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_group_details_body_load, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        leftButton = (RadioButton) view.findViewById(R.id.event_group_details_body_load_left);
        leftButton.setOnClickListener(this);

        rightButton = (RadioButton) view.findViewById(R.id.event_group_details_body_load_right);
        rightButton.setOnClickListener(this);

        bodyLoad = (BodyLoad) view.findViewById(R.id.event_group_details_body_load_display);
    }

    @Override
    public void showEventGroup(EventGroup eventGroup) {
        boolean rightShoulder = false;

        Personnel personnel = eventGroup.getPersonnel();
        if (personnel != null) {
            rightShoulder = personnel.isRightShoulder();
        }
        bodyLoad.setRightShoulder(rightShoulder);

        (rightShoulder ? rightButton : leftButton).setChecked(true);

        // Slots with no matching event stay null. When several events share a mount location, the
        // last one in the list wins, and other locations are ignored. SHOULDER fills the torso
        // slot and CHEST the legs slot.
        Event headEvent = null;
        Event torsoEvent = null;
        Event legsEvent = null;

        for(Event event : eventGroup.getEvents()) {
            switch (event.getGauge().getMountLocation()) {
                case HEAD:
                    headEvent = event;
                    break;

                case SHOULDER:
                    torsoEvent = event;
                    break;

                case CHEST:
                    legsEvent = event;
                    break;
            }
        }

        bodyLoad.headEvent = headEvent;
        bodyLoad.torsoEvent = torsoEvent;
        bodyLoad.legsEvent = legsEvent;
        // The event fields are assigned directly rather than through setters, so the view is
        // invalidated here to redraw with them.
        bodyLoad.invalidate();

        bodyLoad.setUsePsi(getMdrsApplication().isPressureInPsi());
    }

    @Override
    public void onClick(View v) {
        // A click on any view other than rightButton selects the left side.
        boolean rightShoulder = v == rightButton;
        bodyLoad.setRightShoulder(rightShoulder);

        final Personnel personnel = ((EventGroupDetailsActivity) getActivity()).eventGroup.getPersonnel();
        if (personnel == null) {
            return;
        }
        personnel.setRightShoulder(rightShoulder);

        // The save runs on a new thread so the database write stays off the UI thread. The display
        // has already been updated above.
        new Thread() {
            @Override
            public void run() {
                getMdrsApplication().database.save(personnel);
            }
        }.start();
    }
}
