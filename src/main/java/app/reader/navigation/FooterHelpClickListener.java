/*
 * Forwards a tap on the footer's help item to the chapter list adapter's listener, which opens
 * help.
 */
package app.reader.navigation;

import android.view.View;

public class FooterHelpClickListener implements View.OnClickListener {
    public final ChapterListAdapter adapter;

    public FooterHelpClickListener(ChapterListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.openHelp();
    }
}
