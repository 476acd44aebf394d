/*
 * Waits for the animation web view's first global layout, then fits the animation to that laid-out
 * view.
 */
package app.blob.ui;

import android.view.ViewTreeObserver;

import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;

public class AnimationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BlobAnimationActivity activity;

    public AnimationLayoutListener(BlobAnimationActivity activity) {this.activity = activity;}

    @Override
    public void onGlobalLayout() {
        // Removed first so later layout passes don't fit the animation again.
        activity.webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        BlobAnimationActivity.fitToView(activity);
    }
}
