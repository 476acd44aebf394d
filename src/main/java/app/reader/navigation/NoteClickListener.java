/*
 * Passes the PageNote stored as a tapped row's tag to the note list adapter's listener, and
 * ignores taps while no listener is set.
 */
package app.reader.navigation;

import android.view.View;

import app.data.sync.PageNote;

public class NoteClickListener implements View.OnClickListener {
    public final NoteListAdapter owner;

    public NoteClickListener(NoteListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.listener == null)
            return;

        Object tag = v.getTag();
        // The empty-list placeholder row has a null tag, so taps on it stop here.
        if (!(tag instanceof PageNote))
            return;

        PageNote note = (PageNote)tag;
        owner.listener.onNoteSelected(note);
    }
}
