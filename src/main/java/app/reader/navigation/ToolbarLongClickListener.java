/*
 * Opens the PIN dialog when the reader toolbar is long-pressed, and returns true so the long press
 * counts as consumed.
 */
package app.reader.navigation;

import android.view.View;

public class ToolbarLongClickListener implements View.OnLongClickListener {
    public final ReaderMenu readerMenu;

    public ToolbarLongClickListener(ReaderMenu readerMenu) {
        this.readerMenu = readerMenu;
    }

    @Override
    public boolean onLongClick(View v) {
        ReaderMenu.PinDialogFragment newFragment = new ReaderMenu.PinDialogFragment();
        // Shown through the activity's support fragment manager under the tag pindialog.
        newFragment.show(readerMenu.activity.getSupportFragmentManager(), "pindialog");
        return true;
    }
}
