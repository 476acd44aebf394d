/*
 * Wraps an optional DrawerLayout: when a drawer is present it attaches an ActionBarDrawerToggle
 * for the toolbar and listens for the drawer closing, and when it is absent the open, close and
 * restore calls do nothing. A closed drawer is reported to closeListener if one has been set.
 */
package app.reader.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import uk.velteza.wps.R;

/**
 * DrawerController synchronizes the state of a DrawerLayout with a Toolbar that controls it.
 */
public class DrawerController extends DrawerLayout.SimpleDrawerListener {
    /** the managed drawer and its toggle */
    public DrawerLayout drawer;
    /**
     * True when no DrawerLayout was given; checked before each drawer call so a layout without a
     * drawer works unchanged.
     */
    public boolean      drawerMissing;
    public ActionBarDrawerToggle toggle;

    /** listener for events when the drawer is closed */
    public interface DrawerClosedListener {
        void onDrawerClosed();
    }

    public DrawerClosedListener closeListener;

    public DrawerController(Activity activity, DrawerLayout drawer, Toolbar toolbar) {
        this.drawer = drawer;
        drawerMissing = drawer == null;
        if (!drawerMissing) {
            toggle = new ActionBarDrawerToggle(activity, this.drawer, toolbar, R.string.reader_drawer_open_descres, R.string.reader_drawer_close_descres);
            // Both the toggle and this controller are registered, so the toggle keeps the toolbar
            // icon in step while onDrawerClosed still reaches closeListener.
            this.drawer.addDrawerListener(toggle);
            this.drawer.addDrawerListener(this);
        }
    }

    public void openDrawer() {
        if (!drawerMissing) {
            drawer.openDrawer(Gravity.START);
        }
    }

    public void closeDrawer() {
        if (!drawerMissing) {
            drawer.closeDrawers();
        }
    }

    @Override
    public void onDrawerClosed(View view)
    {
        // With no closeListener set, a closed drawer is simply ignored.
        if (closeListener != null) {
            closeListener.onDrawerClosed();
        }

    }

    public void restoreDrawer(Bundle savedInstanceState, boolean onNewActivity) {
        if (onNewActivity) {
            // Reopens only after a new activity is created and only when the saved state marked
            // the drawer as pinned; a missing key counts as not pinned.
            if (savedInstanceState.getBoolean("drawer_was_pinned", false) && !drawerMissing) {
                openDrawer();
            }
        }
    }
}
