/*
 * Once the video is prepared, marks it ready, binds the controls to the activity as their player,
 * enables them and seeks to the saved position.
 */
package app.blob.ui;

import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final BlobVideoActivity activity;

    public VideoPreparedListener(BlobVideoActivity activity) {this.activity = activity;}

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        activity.prepared = true;
        activity.mediaController.setMediaPlayer(activity);
        activity.mediaController.setEnabled(true);
        activity.seekToSavedPosition();
    }
}
