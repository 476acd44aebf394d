package app.reader.navigation;

import android.view.View;

import app.data.sync.PageNote;

/**
 * NoteActionClickListener is the click handler for items in the note drawer. It passes the
 * tapped note on to the owner's listener.
 */
public class NoteActionClickListener implements View.OnClickListener {
    /**
     * Passes the tapped note to the owner's listener, which must be non-null here.
     */
    public final GlobalNoteListAdapter owner;

    public NoteActionClickListener(GlobalNoteListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Rows without a PageNote tag are ignored.
        if (!(tag instanceof PageNote))
            return;

        owner.listener.onNoteClicked((PageNote) tag);
    }
}
