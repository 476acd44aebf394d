/*
 * Click handler for one note icon made by PagesAdapter.bindMarks. It passes its note to
 * onNoteIconClicked on the adapter's listener.
 */
package app.reader.pager;

import android.view.View;

import app.data.sync.PageNote;

public class NoteClickListener implements View.OnClickListener {
    public final PagesAdapter adapter;
    public final PageNote note;

    public NoteClickListener(PagesAdapter adapter, PageNote note) {
        this.adapter = adapter;
        this.note = note;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onNoteIconClicked(note);
    }
}
