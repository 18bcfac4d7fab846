/*
 * Lists notes in a RecyclerView, newest first, with a label for an empty list. Loader 0 starts
 * once the view exists, and onLoadFinished hands the loaded list to the adapter, sorts it in place
 * and refreshes the rows. A RESULT_OK return for request code 0 marks the loader's content
 * changed, which triggers a fresh load and another onLoadFinished. Subclasses supply the loader
 * through onCreateLoader and decide how addNote opens the editor.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Ordering;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.data.model.Note;

import java.util.Collections;
import java.util.List;

/**
 * Shows a general list of {@link Note}s.
 */
public abstract class NotesFragment<T extends Note> extends BaseFragment
        implements LoaderManager.LoaderCallbacks {
    /** For sorting notes by creation date. */
    private static final Ordering<Note> NOTE_ORDER = Ordering.natural().reverse().nullsLast().onResultOf(
            new com.google.common.base.Function() {
                // Sort key is the creation date. Reversed natural order puts later dates first,
                // and nullsLast sends notes without a date to the end, so dates 10, 30 and null
                // sort as 30, 10, null.
                @Override public final Object apply(Object input) {
                    return ((Note) input).getDateCreated();
                }
            });

    /**
     * Assigned in onViewCreated and reloaded when request code 0 comes back with RESULT_OK.
     */
    public android.support.v4.content.Loader<List<T>> loader;

    /** No notes text view. */
    private TextView emptyView;

    /**
     * Built with the fragment, so setHasStableIds runs before setAdapter; RecyclerView rejects
     * that call once the adapter has observers.
     */
    private NotesAdapter adapter = new NotesAdapter();

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_notes, container, false);
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // Needs onViewCreated to have assigned loader. Marking the content changed
                    // makes a started loader load again and deliver to onLoadFinished.
                    loader.onContentChanged();
                }
                break;
        }
    }

    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up notes list.
        emptyView = (TextView) view.findViewById(R.id.notes_no_notes);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.notes_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        // Uses loader id 0. If a loader with that id already exists, as after a configuration
        // change, it is reused and its last result redelivered.
        loader = LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        List<T> notes = (List<T>) data;

        // The adapter keeps this same list object, so the in-place sort below also reorders what
        // it shows. The loaded list must therefore be mutable.
        adapter.notes = notes;
        Collections.sort(notes, NOTE_ORDER);
        // Full refresh; with stable ids, RecyclerView can still match existing rows to notes by
        // id.
        adapter.notifyDataSetChanged();

        if (emptyView != null) {
            // The label shows only for an empty result.
            emptyView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override public final void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    /**
     * Opens the editor for a new note.
     */
    public abstract void addNote();

    @Override public final void onResume() {
        super.onResume();
    }

    /**
     * @see NotesAdapter
     */
    final class NoteViewHolder extends RecyclerView.ViewHolder {
        /** The outer row. */
        private View rowView;

        /** The name of the person who created the note. */
        private TextView nameView;

        /** The date and time the note was created. */
        private TextView dateTimeView;

        /** The note message. */
        private TextView noteView;

        /**
         * @param view - the view to populate
         */
        NoteViewHolder(View view) {
            super(view);

            rowView = view.findViewById(R.id.notes_list_item_row);
            nameView = (TextView) view.findViewById(R.id.notes_list_item_name);
            dateTimeView = (TextView) view.findViewById(R.id.notes_list_item_date_time);
            noteView = (TextView) view.findViewById(R.id.notes_list_item_note);
        }
    }

    /**
     * Displays a list of notes.
     */
    final class NotesAdapter extends RecyclerView.Adapter {
        /** The notes to show. */
        List<T> notes = Collections.emptyList();

        /**
         * Creates the adapter.
         */
        NotesAdapter() {
            setHasStableIds(true);
        }

        /** Returns the note at the given position. */
        private T getNote(int position) {
            return notes.get(position);
        }

        @Override public final long getItemId(int position) {
            // The row id is the note's id, so ids should be unique within the list for stable-id
            // matching.
            return getNote(position).getId();
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            NoteViewHolder holder = new NoteViewHolder(getLayoutInflater().inflate(
                            R.layout.list_item_notes, parent, false));
            // Rows are inflated after BaseFragment's onViewCreated has applied fonts to the
            // fragment view, so each new row needs its own pass.
            getMdrsApplication().fonts.applyFonts(holder.itemView);
            return holder;
        }

        @Override public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            NoteViewHolder holder = (NoteViewHolder) viewHolder;
            Note note = getNote(position);

            holder.nameView.setText(note.getOriginator());
            holder.dateTimeView.setText(getMdrsApplication().formatter.formatDate(
                    note.getDateCreated()));
            holder.noteView.setText(note.getNoteText());

            // The colours are set on every bind, so a recycled row ends up with black text
            // whatever it showed before.
            holder.nameView.setTextColor(getResources().getColor(R.color.b3_black));
            holder.dateTimeView.setTextColor(getResources().getColor(R.color.b3_black));
            holder.noteView.setTextColor(getResources().getColor(R.color.b3_black));
        }

        @Override public final int getItemCount() {
            return notes.size();
        }
    }
}
