/*
 * Shows a summary header for one person, with the user and unit name taken from the first gauge
 * and one battery level that is the lowest across all of that person's gauges. With no gauges the
 * header is cleared and the battery hidden.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.widget.Battery;

public class PersonnelDetailsOverviewFragment extends PersonnelFragment {
    private TextView userNameView;
    private TextView unitNameView;
    private Battery batteryView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personnel_details_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userNameView = (TextView) view.findViewById(R.id.personnel_details_user_name);
        unitNameView = (TextView) view.findViewById(R.id.personnel_details_unit_name);
        batteryView = (Battery) view.findViewById(R.id.personnel_details_battery);
    }

    @Override
    public void showPersonnel(Personnel personnel) {
        if (personnel.getGauges() != null && !personnel.getGauges().isEmpty()) {
            // The name and unit are read only from the first gauge in the list.
            userNameView.setText(personnel.getGauges().get(0).getUserName());
            unitNameView.setText(personnel.getGauges().get(0).getUnitName());

            // Starting at 100 caps the result at 100. Example: levels 80, 45 and 90 give min(100,
            // 80) = 80, then 45, then 45, so 45 is shown.
            int lowestLevel = 100;

            for (Gauge gauge : personnel.getGauges()) {
                lowestLevel = Math.min(lowestLevel, gauge.getBatteryLevel());
            }

            batteryView.setLevel(lowestLevel);
            batteryView.setVisibility(View.VISIBLE);
        } else {
            // With no gauges, both labels are cleared, the level is set to 0 and the battery hidden.
            userNameView.setText(null);
            unitNameView.setText(null);
            batteryView.setLevel(0);
            batteryView.setVisibility(View.GONE);
        }
    }
}
