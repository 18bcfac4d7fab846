/*
 * Shows the notes of one gauge on top of NotesFragment, supplying the loader and the add-note
 * action for gauge notes. The gauge id read in onCreate() feeds both NotesLoader's database query
 * and the extra handed to EditGaugeNoteActivity.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.alvovel.sbir.mdrs.activity.EditGaugeNoteActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.GaugeNote;
import com.alvovel.sbir.mdrs.loader.TimedLoader;

import java.util.List;

public class GaugeDetailsNotesFragment extends NotesFragment<GaugeNote> {

    /**
     * Runs getGaugeNotes on the loader's background thread for the gauge id given at construction.
     */
    static final class NotesLoader extends TimedLoader {

        private Long gaugeId;

        NotesLoader(Context context, Long gaugeId) {
            super(context, true);
            this.gaugeId = gaugeId;
        }

        @Override
        public Object loadInBackground() {
            return ((MDRSApplication) getContext())
                .database.getGaugeNotes(gaugeId);
        }

    }

    private Long gaugeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is 0 when the intent carries no gauge id.
        gaugeId = getActivity().getIntent().getLongExtra(
            "EXTRA_GAUGE_ID", 0L);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new NotesLoader(getActivity(), gaugeId);
    }

    @Override
    public void addNote() {
        Intent intent = new Intent(getActivity(), EditGaugeNoteActivity.class);
        // Unboxes gaugeId, so onCreate(Bundle) must have run first.
        intent.putExtra("EXTRA_GAUGE_ID", gaugeId.longValue());
        // Request code 0 marks this launch in the fragment's result callback.
        startActivityForResult(intent, 0);
    }

}
