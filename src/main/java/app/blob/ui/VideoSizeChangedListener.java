/*
 * Forwards each reported video size to the activity's surface view, passing the height as the
 * first argument and the width as the second.
 */
package app.blob.ui;

import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

public class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {

    public final BlobVideoActivity activity;

    public VideoSizeChangedListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        activity.surfaceView.setVideoSize(height, width);
    }
}
