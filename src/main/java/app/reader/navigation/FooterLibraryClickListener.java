/*
 * Forwards a tap on the footer's library item to the chapter list adapter's listener, which opens
 * the library.
 */
package app.reader.navigation;

import android.view.View;

public class FooterLibraryClickListener implements View.OnClickListener {
    public final ChapterListAdapter adapter;

    public FooterLibraryClickListener(ChapterListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.openLibrary();
    }
}
