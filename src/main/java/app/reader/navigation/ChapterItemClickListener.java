/*
 * Handles a tap on a whole chapter row by asking the chapter list's listener to open that chapter.
 */
package app.reader.navigation;

import android.view.View;

public class ChapterItemClickListener implements View.OnClickListener {
    public final ChapterListAdapter adapter;
    public final ChapterListAdapter.ChapterViewHolder holder;

    public ChapterItemClickListener(ChapterListAdapter adapter, ChapterListAdapter.ChapterViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Reads the holder's chapter at click time; holders are reused, so this is the chapter
        // last bound to it.
        adapter.listener.openChapter(ChapterListAdapter.ChapterViewHolder.getChapter(holder));
    }
}
