/*
 * Hides the video controls, then finishes the video activity with result 2, which a
 * BlobBaseActivity parent answers by finishing with 4.
 */
package app.blob.ui;

import android.view.View;

public class VideoCloseClickListener implements View.OnClickListener {

    public final VideoMediaController controller;

    public VideoCloseClickListener(VideoMediaController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.activity.mediaController.hide();
        controller.activity.setResult(2);
        controller.activity.finish();
    }
}
