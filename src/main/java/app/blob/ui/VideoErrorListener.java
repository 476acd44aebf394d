/*
 * Marks the video as unprepared on any playback error and, when the media server died, replaces
 * the released player with a new MediaPlayer.
 */
package app.blob.ui;

import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

public class VideoErrorListener implements MediaPlayer.OnErrorListener {

    public final BlobVideoActivity activity;

    public VideoErrorListener(BlobVideoActivity activity) {this.activity = activity;}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        activity.prepared = false;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // release the dead player and replace it with a new one
            activity.releasePlayer();
            activity.mediaPlayer = new MediaPlayer();
        }
        // Returning true reports the error as handled, so MediaPlayer doesn't also call the
        // completion listener.
        return true;
    }
}
