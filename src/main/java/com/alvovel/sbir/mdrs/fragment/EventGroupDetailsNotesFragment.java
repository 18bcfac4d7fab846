/*
 * Lists the notes of one event group, whose id comes from the hosting activity's intent, and opens
 * an editor to add a new note to that group. The loader created for NotesFragment reads the
 * group's notes from the application database in the background.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.alvovel.sbir.mdrs.activity.EditEventNoteActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.EventNote;
import com.alvovel.sbir.mdrs.loader.TimedLoader;

import java.util.List;

public class EventGroupDetailsNotesFragment extends NotesFragment<EventNote> {

    private Long eventGroupId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id defaults to 0 when the intent has no EXTRA_EVENT_GROUP_ID, and the loader then
        // asks for the notes of group 0.
        eventGroupId = getActivity().getIntent().getLongExtra("EXTRA_EVENT_GROUP_ID", 0);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        return new NoteLoader(getActivity(), eventGroupId);
    }

    @Override
    public final void addNote() {
        Intent newNoteIntent = new Intent(getActivity(), EditEventNoteActivity.class);
        // Unboxing throws if eventGroupId is still null, that is, before onCreate() has run.
        newNoteIntent.putExtra("EXTRA_EVENT_GROUP_ID", eventGroupId.longValue());
        startActivityForResult(newNoteIntent, 0);
    }

    static final class NoteLoader extends TimedLoader {
        private Long eventGroupId;

        NoteLoader(Context context, Long eventGroupId) {
            super(context, 1, true);
            this.eventGroupId = eventGroupId;
        }

        @Override
        public final Object loadInBackground() {
            // A Loader keeps the application context, which is why getContext() can be cast to
            // MDRSApplication here.
            return ((MDRSApplication) getContext()).database.getEventNotes(eventGroupId);
        }
    }
}
