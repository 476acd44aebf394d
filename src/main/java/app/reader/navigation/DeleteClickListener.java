/*
 * Reports the editor's note id for deletion on click, setting the editor's saving flag first so
 * that repeat presses while it is set are ignored.
 */
package app.reader.navigation;

import android.view.View;

public class DeleteClickListener implements View.OnClickListener {

    public final NoteEditorView editor;

    public DeleteClickListener(NoteEditorView editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        if(!NoteEditorView.isSaving(editor)) {
            NoteEditorView.setSaving(editor, true);
            NoteEditorView.getListener(editor).onNoteDeleted(NoteEditorView.getNoteId(editor));
        }
    }
}
