/*
 * Opens NoteEditActivity on a blank EventNote bound to the event group from EXTRA_EVENT_GROUP_ID;
 * isNewNote always reports true for this screen.
 */
package com.alvovel.sbir.mdrs.activity;

import android.os.Bundle;

import com.alvovel.sbir.mdrs.data.model.EventNote;

/**
 * Adds a new {@link EventNote} to the event group given by EXTRA_EVENT_GROUP_ID.
 */
public class EditEventNoteActivity extends NoteEditActivity {
	@Override
	protected boolean isNewNote() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventNote note = new EventNote();
		// The group id defaults to 0 when the extra is absent.
		note.setEventGroupId(getIntent().getLongExtra("EXTRA_EVENT_GROUP_ID", 0));
		displayNote(note);
	}
}
