/*
 * Shows a dashboard list of personnel records that is loaded in the background, sorted by one of
 * four orders the user picks, and reloaded when a gauge is saved. onViewCreated reads the saved
 * sort choice from the default SharedPreferences and checks the matching radio button, whose
 * listener stores the choice and hands the matching SortOrder code to the adapter. It then starts
 * loader 0, and each result replaces the adapter's list, which is re-sorted in the current order.
 * Between onResume and onPause the fragment listens for database saves, and a one-minute timer
 * rebinds the rows so their relative sync times stay current. Tapping a row opens its details, and
 * a long press shows PersonnelOptionsDialog.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.alvovel.sbir.dialog.BaseDialogFragment;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.DashboardActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.dashboard.PersonnelDetails;
import com.alvovel.sbir.mdrs.loader.TimedLoader;
import com.alvovel.sbir.mdrs.widget.Battery;
import com.alvovel.sbir.mdrs.widget.WarningSymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardPersonnelFragment extends TaskFragment implements MDRSDatabase.Listener {
    /**
     * Newest sync time first: the natural Date order is reversed, and a null sync time goes last.
     * For example, 10:00, null and 09:00 sort as 10:00, 09:00, null.
     */
    private static final Ordering<PersonnelDetails> lastSyncComparator = Ordering.natural().reverse().nullsLast().onResultOf(new Function<PersonnelDetails, Date>() {
        @Override
        public Date apply(PersonnelDetails input) {
            return input.getLastSyncTime();
        }
    });

    // Severe first, then moderate, then summary, then everything else
    private static final Ordering<PersonnelDetails> severityComparator = Ordering.natural().onResultOf(new Function<PersonnelDetails, Integer>() {
        @Override
        public Integer apply(PersonnelDetails input) {
            // A null severity gets rank 3, the same as any level not listed. Such rows tie with
            // one another, and the comparators compounded in sortPersonnel decide their order.
            if (input.getSeverityLevel() != null) {
                switch (input.getSeverityLevel()) {
                    case SEVERE:
                        return 0;
                    case MODERATE:
                        return 1;
                    case SUMMARY:
                        return 2;
                    default:
                        return 3;
                }
            } else {
                return 3;
            }
        }
    });

    /**
     * Compares user names without regard to case, with null names last, so "alice", null and "Bob"
     * sort as alice, Bob, null.
     */
    private static final Ordering<PersonnelDetails> userNameComparator = Ordering.from(String.CASE_INSENSITIVE_ORDER).nullsLast().onResultOf(new Function<PersonnelDetails, String>() {
        @Override
        public String apply(PersonnelDetails input) {
            return input.getUserName();
        }
    });

    /**
     * Uses the same case-insensitive, nulls-last rule as userNameComparator, applied to unit
     * names.
     */
    private static final Ordering<PersonnelDetails> unitNameComparator = Ordering.from(String.CASE_INSENSITIVE_ORDER).nullsLast().onResultOf(new Function<PersonnelDetails, String>() {
        @Override
        public String apply(PersonnelDetails input) {
            return input.getUnitName();
        }
    });

    /**
     * Integer codes passed to setSortOrder and switched on in sortPersonnel. The preference
     * strings ("most_recent" and so on) are mapped to radio ids in onViewCreated and never to
     * these codes directly.
     */
    static final class SortOrder {
        public static final int SORT_RECENT = 1;
        public static final int SORT_SEVERITY = 2;
        public static final int SORT_USER_NAME = 3;
        public static final int SORT_UNIT_NAME = 4;

        private static final int[] sortValues = {
                SORT_RECENT,
                SORT_SEVERITY,
                SORT_USER_NAME,
                SORT_UNIT_NAME
        };
    }

    /**
     * One adapter exists per fragment instance and is attached to the RecyclerView in
     * onViewCreated. Its personnel list is filled only from loader results.
     */
    private PersonnelAdapter adapter = new PersonnelAdapter();
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Non-null only from onResume until onPause, which cancels it.
     */
    private Timer refreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_personnel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Declared final so the radio listener below can write the user's choice back to the same
        // preferences.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        RadioGroup sortGroup = (RadioGroup) view.findViewById(R.id.dashboard_personnel_sort);
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case saves the string that the restore switch below reads and re-sorts the
                // adapter at once. An id not listed here changes nothing.
                switch (checkedId) {
                    case R.id.dashboard_personnel_sort_most_recent:
                        preferences.edit().putString("dashboard_personnel_sort", "most_recent").apply();
                        adapter.setSortOrder(SortOrder.SORT_RECENT);
                        break;

                    case R.id.dashboard_personnel_sort_severity:
                        preferences.edit().putString("dashboard_personnel_sort", "severity").apply();
                        adapter.setSortOrder(SortOrder.SORT_SEVERITY);
                        break;

                    case R.id.dashboard_personnel_sort_user_name:
                        preferences.edit().putString("dashboard_personnel_sort", "user_name").apply();
                        adapter.setSortOrder(SortOrder.SORT_USER_NAME);
                        break;

                    case R.id.dashboard_personnel_sort_unit_name:
                        preferences.edit().putString("dashboard_personnel_sort", "unit_name").apply();
                        adapter.setSortOrder(SortOrder.SORT_UNIT_NAME);
                        break;
                }
            }
        });

        // With no saved value, the list starts in most-recent order.
        String sortOrder = preferences.getString("dashboard_personnel_sort", "most_recent");
        int sortOrderResource;
        switch (sortOrder) {
            // Putting default with "most_recent" makes any unknown stored string fall back to
            // most-recent order and guarantees that sortOrderResource is assigned before check().
            default:
            case "most_recent":
                sortOrderResource = R.id.dashboard_personnel_sort_most_recent;
                break;

            case "severity":
                sortOrderResource = R.id.dashboard_personnel_sort_severity;
                break;

            case "user_name":
                sortOrderResource = R.id.dashboard_personnel_sort_user_name;
                break;

            case "unit_name":
                sortOrderResource = R.id.dashboard_personnel_sort_unit_name;
                break;
        }
        // Called after the listener is installed, so restoring the saved choice goes through the
        // same path that sets the adapter's order.
        sortGroup.check(sortOrderResource);

        emptyView = (TextView) view.findViewById(R.id.dashboard_personnel_no_personnel);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        RecyclerView personnelList = (RecyclerView)view.findViewById(R.id.dashboard_personnel_list);
        personnelList.setLayoutManager(new LinearLayoutManager(getActivity()));
        personnelList.setAdapter(adapter);

        // initLoader returns the existing loader with id 0 if the LoaderManager already has one.
        // The cast through raw Loader lets PersonnelLoader, whose loadInBackground returns Object,
        // serve as a loader of lists and be stored in task for objectSaved to use.
        task = (PersonnelLoader) (Loader) LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<List<PersonnelDetails>>() {

            @Override
            public Loader<List<PersonnelDetails>> onCreateLoader(int id, Bundle args) {
                return (Loader) new PersonnelLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<List<PersonnelDetails>> loader, List<PersonnelDetails> data) {
                // The spinner stays until the first result arrives. After that every delivery
                // hides it.
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
                // With no unit filter set (an empty string), the empty text says there are no
                // personnel. With a filter set, it says none match.
                emptyView.setText(((DashboardActivity)getActivity()).getUnitNameFilter().isEmpty() ? R.string.no_personnel : R.string.no_matching_personnel);
                // The adapter's own list is emptied and refilled rather than replaced, and
                // sortPersonnel then applies the current order and notifies the RecyclerView.
                adapter.personnel.clear();
                adapter.personnel.addAll(data);
                adapter.sortPersonnel();
            }

            @Override
            public void onLoaderReset(Loader<List<PersonnelDetails>> loader) {}
        });
    }

    @Override
    public void objectSaved(Object object) {
        // Only Gauge saves reload the list; other saved objects are ignored. onContentChanged on
        // the loader asks it to load again.
        if (object instanceof Gauge) {
            task.onContentChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getMdrsApplication().database.addListener(this);

        // A new Timer is created on every call, so the matching cancel in onPause() is needed to keep
        // timers from piling up.
        refreshTimer = new Timer();
        // Runs first one minute after resuming and then every minute on the Timer's thread. The
        // view update is posted to the UI thread, and rebinding refreshes the formatTimeAgo text.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes both steps of onResume(): the database listener is removed and the timer stopped before
        // the fragment leaves the foreground.
        getMdrsApplication().database.removeListener(this);
        refreshTimer.cancel();
        refreshTimer = null;
    }

    final class PersonnelAdapter extends RecyclerView.Adapter {
        List<PersonnelDetails> personnel = new ArrayList<>();

        private int sortOrder = SortOrder.SORT_RECENT;

        PersonnelAdapter() {
            // Row ids come from getPersonnelId, so each personnel id in the list needs to be
            // distinct for the RecyclerView to track rows across updates.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getPersonnelId();
        }

        @Override
        public int getItemCount() {
            return personnel.size();
        }

        /**
         * Sorts the list in place. Later comparators break ties: recent uses user name, severity
         * uses newest sync and then name, user name uses newest sync, and unit uses user name. For
         * example, two SEVERE rows synced at 09:00 and 10:00 come out 10:00 first. An unknown code
         * leaves the order as it is but still notifies.
         */
        final void sortPersonnel() {
            switch (sortOrder) {
                case SortOrder.SORT_RECENT:
                    Collections.sort(personnel, lastSyncComparator.compound(userNameComparator));
                    break;

                case SortOrder.SORT_SEVERITY:
                    Collections.sort(personnel, severityComparator.compound(lastSyncComparator).compound(userNameComparator));
                    break;

                case SortOrder.SORT_USER_NAME:
                    Collections.sort(personnel, userNameComparator.compound(lastSyncComparator));
                    break;

                case SortOrder.SORT_UNIT_NAME:
                    Collections.sort(personnel, unitNameComparator.compound(userNameComparator));
                    break;
            }
            notifyDataSetChanged();
        }

        public final PersonnelDetails getItem(int position) {
            return personnel.get(position);
        }

        /**
         * Changing the order takes effect at once, with no reload from the database.
         */
        final void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            sortPersonnel();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Fonts and click listeners are set once per holder. Each click looks up its item by
            // getLayoutPosition at that moment, so the listener follows whatever row the recycled
            // holder currently shows.
            final PersonnelViewHolder holder = new PersonnelViewHolder(getLayoutInflater().inflate(R.layout.list_item_dashboard_personnel, parent, false));
            getMdrsApplication().fonts.applyFonts(holder.itemView);
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DashboardActivity)getActivity()).openPersonnelDetails(getItem(holder.getLayoutPosition()).getPersonnelId());
                }
            });
            holder.row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new PersonnelOptionsDialog(getItem(holder.getLayoutPosition())).show(getFragmentManager(), "personnel_long_hold_popup");
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PersonnelViewHolder holder = (PersonnelViewHolder)viewHolder;
            PersonnelDetails details = getItem(position);

            // Green is set first because holders are reused; SEVERE then gives red, MODERATE gives
            // yellow, and any other or null level stays green.
            holder.indicatorIcon.setImageResource(R.drawable.ic_indicator_green);
            if (details.getSeverityLevel() != null) {
                switch (details.getSeverityLevel()) {
                    case SEVERE:
                        holder.indicatorIcon.setImageResource(R.drawable.ic_indicator_red);
                        break;

                    case MODERATE:
                        holder.indicatorIcon.setImageResource(R.drawable.ic_indicator_yellow);
                        break;
                }
            }

            holder.userNameText.setText(details.getUserName());
            holder.unitNameText.setText(details.getUnitName());
            // Formatted relative to the current time, which is why the refresh timer in onResume
            // rebinds the rows every minute.
            holder.lastScanText.setText(getMdrsApplication().formatter.formatTimeAgo(details.getLastSyncTime()));
            holder.memoryBar.setProgress(details.getMemoryUsed());
            holder.battery.setLevel(details.getBatteryLevel());
            holder.warningSymbol.setVisibility(details.isEventsMissingFlag() ? View.VISIBLE : View.GONE);
        }
    }

    final class PersonnelViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private ImageView indicatorIcon;
        private TextView userNameText;
        private TextView unitNameText;
        private TextView lastScanText;
        private ProgressBar memoryBar;
        private Battery battery;
        private WarningSymbol warningSymbol;

        PersonnelViewHolder(View view) {
            super(view);
            row = view.findViewById(R.id.dashboard_personnel_list_item_row);
            indicatorIcon = (ImageView) view.findViewById(R.id.dashboard_personnel_list_item_indicator_icon);
            userNameText = (TextView) view.findViewById(R.id.dashboard_personnel_list_item_user_name);
            unitNameText = (TextView) view.findViewById(R.id.dashboard_personnel_list_item_unit_name);
            lastScanText = (TextView) view.findViewById(R.id.dashboard_personnel_list_item_last_scan);
            memoryBar = (ProgressBar) view.findViewById(R.id.dashboard_personnel_list_item_memory_used);
            battery = (Battery) view.findViewById(R.id.dashboard_personnel_list_item_battery);
            warningSymbol = (WarningSymbol) view.findViewById(R.id.dashboard_personnel_list_item_warning_symbol);
        }
    }

    /**
     * The dialog needs the row's PersonnelDetails, passed through a non-default constructor; the
     * lint warning about that is suppressed.
     */
    @SuppressLint("ValidFragment")
    public static final class PersonnelOptionsDialog extends BaseDialogFragment {
        private PersonnelDetails personnel;

        public PersonnelOptionsDialog(PersonnelDetails personnel) {
            this.personnel = personnel;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            List<String> options = new ArrayList<>();
            options.add(getResources().getString(R.string.user_details));
            // The find-by-unit option is added only when the current unit filter differs from this
            // row's unit. With the filter at "Alpha" and the row in unit "Alpha", only the details
            // option shows, so index 1 in the click handler is reachable only when the option was
            // added.
            if (!((DashboardActivity) getActivity()).getUnitNameFilter().equals(personnel.getUnitName())) {
                options.add(getResources().getString(R.string.find_by_unit_dashboard_pattern, personnel.getUnitName()));
            }
            builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case 0:
                            ((DashboardActivity)getActivity()).openPersonnelDetails(personnel.getPersonnelId());
                            break;

                        case 1:
                            ((DashboardActivity)getActivity()).applyUnitFilter(personnel.getUnitName());
                            break;
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Loads dashboard rows from the application database, passing the saved unit-name filter
     * preference, or null when none is stored, and runs them through PersonnelDetails.PrepareData.
     * getContext is cast to MDRSApplication to reach the database and preferences.
     */
    static final class PersonnelLoader extends TimedLoader {
        PersonnelLoader(Context context) {
            super(context, 1, true);
        }

        @Override
        public Object loadInBackground() {
            return PersonnelDetails.PrepareData(((MDRSApplication) getContext()).database.getDashboardPersonnelData(((MDRSApplication) getContext()).getStringPreference(R.string.dashboard_filter_unit_name_key, null)));
        }
    }

}
