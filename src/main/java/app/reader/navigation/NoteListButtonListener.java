/*
 * Closes the global note list on click by calling the view's finish listener, if one is set. With
 * none set, the click does nothing.
 */
package app.reader.navigation;

import android.view.View;

import uk.co.dalnotra.reader.ui.reader.GlobalNoteListView;

public class NoteListButtonListener implements View.OnClickListener {

    public final GlobalNoteListView view;

    public NoteListButtonListener(GlobalNoteListView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if(GlobalNoteListView.getOnFinishListener(view) != null) {
            GlobalNoteListView.getOnFinishListener(view).onGlobalNoteListFinished();
        }
    }
}
