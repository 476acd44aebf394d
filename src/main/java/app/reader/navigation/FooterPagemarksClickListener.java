/*
 * Forwards a tap on the footer's pagemarks item to the chapter list adapter's listener, which
 * opens the pagemarks.
 */
package app.reader.navigation;

import android.view.View;

public class FooterPagemarksClickListener implements View.OnClickListener {
    public final ChapterListAdapter adapter;

    public FooterPagemarksClickListener(ChapterListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.openPagemarks();
    }
}
