package app.blob.ui;

import android.view.View;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * Closes the video screen, reporting result code 2 to the caller.
 */
public class VideoCloseClickListener implements View.OnClickListener {

    public final VideoMediaController controller;

    public VideoCloseClickListener(app.blob.ui.VideoMediaController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        // Hide the controller before finishing so its overlay is not left attached.
        BlobVideoActivity.getMediaController(controller.activity).hide();
        controller.activity.setResult(2);
        controller.activity.finish();
    }
}
