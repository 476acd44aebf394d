/*
 * Passes toolbar menu item clicks to ReaderMenu.handleMenuItem and reports each click as not
 * handled by returning false.
 */
package app.reader.navigation;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    public final ReaderMenu readerMenu;

    public ToolbarMenuListener(ReaderMenu readerMenu) {
        this.readerMenu = readerMenu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        readerMenu.handleMenuItem(item);
        return false;
    }
}
