package app.reader.navigation;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted by a new, empty note editor: focuses its text field and brings up the keyboard.
 */
public class FocusEditorRunnable implements Runnable {
    public final NoteEditorView editor;

    public FocusEditorRunnable(NoteEditorView editor) {
        this.editor = editor;
    }

    /**
     * Runs after being posted, when the editor is in place and can take focus. SHOW_IMPLICIT marks
     * the keyboard request as not made explicitly by the user.
     */
    @Override
    public void run() {
        editor.textField.requestFocus();
        InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editor.textField, InputMethodManager.SHOW_IMPLICIT);
    }
}
