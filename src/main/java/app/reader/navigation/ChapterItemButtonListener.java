/*
 * Handles a tap on a chapter row's menu button by asking the chapter list's listener to show that
 * chapter's menu.
 */
package app.reader.navigation;

import android.view.View;

public class ChapterItemButtonListener implements View.OnClickListener {
    public final ChapterListAdapter adapter;
    public final ChapterListAdapter.ChapterViewHolder holder;

    public ChapterItemButtonListener(ChapterListAdapter adapter, ChapterListAdapter.ChapterViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The chapter is read from the holder at click time, so it is the chapter most recently
        // bound to that reused row.
        adapter.listener.showChapterMenu(ChapterListAdapter.ChapterViewHolder.getChapter(holder));
    }
}
