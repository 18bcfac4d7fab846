package com.alvovel.sbir.mdrs.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alvovel.sbir.dialog.MessageDialogFragment;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.Note;
import com.alvovel.sbir.task.BackgroundTask;

/**
 * Base class for activity that allows the user to edit a note.
 *
 * This is not a concrete activity.  Subclasses decide whether a new note is created
 * or an existing note is edited.  Common functionality is contained in this class.
 *
 */
public abstract class NoteEditActivity extends ModalActivity {

    /**
     * The note currently being edited
     */
    private Note note;

    /**
     * Text field for the note name
     */
    private EditText nameField;

    /**
     * Text field for the note body
     */
    private EditText noteField;

    /**
     * Indicates whether the note being edited is a new note.  If so, the title is set
     * to the add-note string; otherwise the title from the Application Manifest is kept.
     *
     * @return true for a new note, false otherwise
     */
    protected abstract boolean isNewNote();

    /**
     * Copies the name and note fields into the note object
     */
    private void saveFieldsToNote() {
        // Requires displayNote to have run first: it is the only place that assigns note, so until
        // then note is null.
        this.note.setOriginator(this.nameField.getText().toString());
        this.note.setNoteText(this.noteField.getText().toString());
    }

    /**
     * Initializes this activity and all subclasses
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);
        if (isNewNote()) {
            setTitle(R.string.add_note);
        }
        // The fields can only be looked up after setContentView has inflated the layout, and
        // displayNote needs them, so subclasses must call displayNote only after this onCreate.
        this.nameField = (EditText) findViewById(R.id.edit_note_name);
        this.noteField = (EditText) findViewById(R.id.edit_note_note);
    }

    /**
     * Copies the fields into the note whenever the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        // This keeps the note object matching the text fields whenever the activity leaves the
        // foreground. Nothing is written to the database here; only SaveNoteTask does that.
        saveFieldsToNote();
    }

    /**
     * Saves the note and finishes the activity
     *
     * @param v
     *        the button that was clicked
     */
    public void saveClicked(View v) {
        // The fields are copied before validation, so the note holds the user's edits even when a
        // dialog rejects the save.
        saveFieldsToNote();
        // Validate the fields.
        if (this.nameField.getText().toString().trim().isEmpty()) {
            // A name made only of whitespace counts as empty. The name is checked before the body,
            // so at most one dialog appears per click, each under its own tag.
            MessageDialogFragment message =
                    MessageDialogFragment.newInstance(getResources().getString(R.string.name_required));
            message.show(this.getSupportFragmentManager(), "name_required");
        }
        else if (this.noteField.getText().toString().trim().isEmpty()) {
            MessageDialogFragment message =
                    MessageDialogFragment.newInstance(getResources().getString(R.string.note_required));
            message.show(this.getSupportFragmentManager(), "note_required");
        }
        else {
            // The database write runs off the UI thread, and doInBackground saves only the first
            // element of this array.
            SaveNoteTask task = new SaveNoteTask();
            task.execute(new Note[]{this.note});
        }
    }

    /**
     * Closes the activity without saving
     *
     * @param v
     *        the button that was clicked
     */
    public void cancelClicked(View v) {
        finish();
    }

    /**
     * Updates the display of a note
     *
     * @param note
     *        the note to display
     */
    protected final void displayNote(Note note) {
        // Must not run before onCreate, because the text fields are looked up there.
        this.note = note;
        this.nameField.setText(note.getOriginator());
        // Puts the cursor at the end of the loaded text rather than at the start.
        this.nameField.setSelection(this.nameField.getText().length());
        this.noteField.setText(note.getNoteText());
        this.noteField.setSelection(this.noteField.getText().length());
    }

    /**
     * Saves the note to the database
     */
    final class SaveNoteTask extends BackgroundTask {

        /**
         * Creates a new instance that is associated with the containing activity's fragment manager
         */
        public SaveNoteTask() {
            super(NoteEditActivity.this.getSupportFragmentManager(), "save_event_note_task");
        }

        /**
         * Saves the first given note in the background
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // This cast relies on saveClicked passing a Note[]. Any elements after the first are
            // ignored.
            Note[] notes = (Note[]) params;
            MDRSDatabase database = ((MDRSApplication) getApplication()).database;
            database.save(notes[0]);
            return null;
        }

        /**
         * Sets the activity result code to indicate that a note has been saved, then finishes
         * the activity
         *
         * @param result
         *        not used
         */
        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            NoteEditActivity noteEditActivity = (NoteEditActivity) this.host.getHost();
            // RESULT_OK tells the caller that a note was saved. cancelClicked finishes without
            // setting a result.
            noteEditActivity.setResult(RESULT_OK);
            noteEditActivity.finish();
        }
    }
}
