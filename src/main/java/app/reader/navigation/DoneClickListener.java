/*
 * Reports the editor's note id, trimmed text and modified flag as saved on click. The saving flag
 * it shares with the delete button blocks any second report while that flag is set.
 */
package app.reader.navigation;

import android.view.View;

public class DoneClickListener implements View.OnClickListener {

    public final NoteEditorView editor;

    public DoneClickListener(NoteEditorView editor) {
        this.editor = editor;
    }

    @Override
    public void onClick( View v ) {
        if(!NoteEditorView.isSaving(editor)) {
            NoteEditorView.setSaving(editor, true);
            NoteEditorView.getListener(editor).onNoteSaved(NoteEditorView.getNoteId(editor), NoteEditorView.getNoteText(editor), NoteEditorView.isModified(editor));
        }
    }
}
