package app.login.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class FooterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LinearLayout footerLayout;
    public final View frameView;

    public FooterLayoutListener(BaseLoginFragment fragment, LinearLayout footerLayout, View frameView) {
        this.footerLayout = footerLayout;
        this.frameView = frameView;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so the check runs once; changing orientation and padding causes another
        // layout.
        footerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Check whether the footers will fit in the max available width.
        if (footerLayout.getMeasuredWidth() > frameView.getMeasuredWidth()) {
            footerLayout.setOrientation(LinearLayout.VERTICAL);

            // Pad right and bottom by the height of the first footer item.
            if (footerLayout.getChildCount() > 0) {
                View firstChild = footerLayout.getChildAt(0);
                int firstChildHeight = firstChild.getHeight();
                // Padding uses getHeight, so a first child that has not yet been laid out gives
                // zero padding.
                footerLayout.setPadding(0, 0, firstChildHeight, firstChildHeight);
            }
        }
    }
}
