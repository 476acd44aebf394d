/*
 * Forwards a tap on the footer's notes item to the chapter list adapter's listener, which opens
 * the notes.
 */
package app.reader.navigation;

import android.view.View;

public class FooterNotesClickListener implements View.OnClickListener {
    public final ChapterListAdapter adapter;

    public FooterNotesClickListener(ChapterListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.openNotes();
    }
}
