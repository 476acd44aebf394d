/*
 * Closes the global pagemark list on click by notifying the view's finish listener when one is
 * set. It fetches the listener twice, checking it for null before calling it.
 */
package app.reader.navigation;

import android.view.View;

import uk.co.dalnotra.reader.ui.reader.GlobalPagemarkListView;

public class PagemarkListButtonListener implements View.OnClickListener {

    public final GlobalPagemarkListView view;

    public PagemarkListButtonListener(GlobalPagemarkListView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if(GlobalPagemarkListView.getOnFinishListener(view) != null) {
            GlobalPagemarkListView.getOnFinishListener(view).onGlobalPagemarkListFinished();
        }
    }
}
