/*
 * Forwards a tap on the footer's settings item to the chapter list adapter's listener, which opens
 * the settings.
 */
package app.reader.navigation;

import android.view.View;

public class FooterSettingsClickListener implements View.OnClickListener {
    public final ChapterListAdapter adapter;

    public FooterSettingsClickListener(ChapterListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.openSettings();
    }
}
