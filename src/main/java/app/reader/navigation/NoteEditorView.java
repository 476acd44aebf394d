/*
 * Hosts the editing panel for one note: an inflated layout with a text field and done and delete
 * buttons. The buttons' click listeners read the editor's state through the static accessors here.
 * The view tracks whether the text was edited since construction. It also keeps a saving flag that
 * both buttons set, so only the first press reaches the NoteEditorListener. Text is reported
 * trimmed.
 */
package app.reader.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import uk.velteza.wps.R;

@SuppressLint("ViewConstructor")
public class NoteEditorView extends FrameLayout implements TextWatcher {

    public interface NoteEditorListener {
        void onNoteSaved(long noteId, String newContent, boolean modified);
        void onNoteDeleted(long noteId);
        void onNoteCreated(long noteId, String newContent, boolean autosave);
        void onNoteUpdated(long noteId, String newContent, boolean autosave);
    }

    public final EditText textField;
    /**
     * Set by the done and delete buttons before they call the listener. While it is true, both
     * buttons ignore clicks.
     */
    public boolean saving = false;
    public NoteEditorListener listener;
    public long noteId;
    /**
     * Starts from NoteData.modified and becomes true on any text change the watcher sees after
     * construction.
     */
    public boolean modified = false;

    public static class NoteData {
        public long id;
        public String text;

        public boolean modified;
        public NoteData(long id, String text) {
            this.id = id;
            this.text = text;
            this.modified = false;
        }
        public NoteData(long id, String text, boolean modified) {
            this.id = id;
            this.text = text;
            this.modified = modified;
        }
    }

    public NoteEditorView(Context context, NoteData note, NoteEditorListener listener) {
        super(context);
        this.listener = listener;
        noteId = note.id;
        this.modified = note.modified;

        LayoutInflater.from(context)
                .inflate(R.layout.reader_note_editor_view, this, true);

        textField = findViewById(R.id.reader_note_editor_text);

        // With null text, the field is left blank and no watcher is attached, so typing does not
        // mark the note modified.
        if(note.text != null) {
            // The text is set before the watcher is attached, so loading the note does not count
            // as an edit.
            textField.setText(note.text);
            if(note.text.isEmpty()) {
                // An empty note posts FocusEditorRunnable to the field, so it runs later on the UI
                // thread rather than during construction.
                textField.post(new FocusEditorRunnable(this));
            }
            textField.addTextChangedListener(this);
        }

        findViewById(R.id.reader_note_editor_btn_done).setOnClickListener(new DoneClickListener(this));
        findViewById(R.id.reader_note_editor_btn_delete).setOnClickListener(new DeleteClickListener(this));
    }

    public static EditText getTextField(NoteEditorView editor) {
        return editor.textField;
    }

    /**
     * Returns the value it stored, not the previous one.
     */
    public static boolean setSaving(NoteEditorView editor, boolean saving) {
        editor.saving = saving;
        return saving;
    }

    public static boolean isSaving(NoteEditorView editor) {
        return editor.saving;
    }

    public static long getNoteId(NoteEditorView editor) {
        return editor.noteId;
    }

    public static String getNoteText(NoteEditorView editor) {
        return editor.getText();
    }

    public static boolean isModified(NoteEditorView editor) {
        return editor.modified;
    }

    public static NoteEditorListener getListener(NoteEditorView editor) {
        return editor.listener;
    }

    /**
     * Leading and trailing whitespace is dropped, so a note made only of spaces comes back empty.
     */
    public final String getText() {
        return textField.getText().toString().trim();
    }

    public long noteId() {
        return noteId;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit marks the note modified, including one that restores the original text.
        this.modified = true;
    }
}
