/*
 * Shows the video controls on any touch of the view.
 */
package app.blob.ui;

import android.view.MotionEvent;
import android.view.View;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

public class VideoTouchListener implements View.OnTouchListener {

    public final BlobVideoActivity activity;

    public VideoTouchListener(BlobVideoActivity activity) {this.activity = activity;}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.mediaController.show();
        // Returning false leaves the event unconsumed for the view's other handling.
        return false;
    }
}
