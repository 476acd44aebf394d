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
    public final NoteListAdapter2 owner;

    public NoteActionClickListener(NoteListAdapter2 owner) {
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
