/*
 * Opens NoteEditActivity on a blank GaugeNote bound to the gauge from EXTRA_GAUGE_ID; isNewNote
 * always reports true for this screen.
 */
package com.alvovel.sbir.mdrs.activity;

import android.os.Bundle;

import com.alvovel.sbir.mdrs.data.model.GaugeNote;

/**
 * Adds a new {@link GaugeNote} to the gauge given by EXTRA_GAUGE_ID.
 */
public class EditGaugeNoteActivity extends NoteEditActivity {
	@Override
	protected boolean isNewNote() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GaugeNote note = new GaugeNote();
		// The gauge id defaults to 0 when the extra is absent.
		note.setGaugeId(getIntent().getLongExtra("EXTRA_GAUGE_ID", 0));
		displayNote(note);
	}
}
