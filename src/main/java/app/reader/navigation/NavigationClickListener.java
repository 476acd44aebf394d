/*
 * Handles the toolbar navigation button by calling goBack on the reader menu's listener.
 */
package app.reader.navigation;

import android.view.View;

public class NavigationClickListener implements View.OnClickListener {
    public final ReaderMenu readerMenu;

    public NavigationClickListener(ReaderMenu readerMenu) {
        this.readerMenu = readerMenu;
    }

    @Override
    public void onClick(View v) {
        readerMenu.listener.goBack();
    }
}
