/*
 * Passes each item picked in the development popup menu, by id, to the reader menu's
 * DevelopmentMenu along with the ReaderMenu itself.
 */
package app.reader.navigation;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public class DevelMenuCallback implements PopupMenu.OnMenuItemClickListener {
    public final ReaderMenu readerMenu;

    public DevelMenuCallback(ReaderMenu readerMenu) {
        this.readerMenu = readerMenu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        readerMenu.developmentMenu.onMenuItemSelected(item.getItemId(), readerMenu);
        // Returns true so the popup treats every click as handled.
        return true;
    }
}
