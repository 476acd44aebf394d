/*
 * Click handler that reloads the animation activity's web view, restarting the page it currently
 * shows.
 */
package app.blob.ui;

import android.view.View;

import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;

public class AnimationReloadClickListener implements View.OnClickListener {

    public final BlobAnimationActivity activity;

    public AnimationReloadClickListener(BlobAnimationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.webView.reload();
    }
}
