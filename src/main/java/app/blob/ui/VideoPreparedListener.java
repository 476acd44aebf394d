package app.blob.ui;

import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * Marks the player ready and hands control to the media controller.
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final BlobVideoActivity activity;

    public VideoPreparedListener(BlobVideoActivity activity) {this.activity = activity;}

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        BlobVideoActivity.setPrepared(activity, true);
        BlobVideoActivity.getMediaController(activity).setMediaPlayer(activity);
        BlobVideoActivity.getMediaController(activity).setEnabled(true);
        // Playback begins from VideoSeekListener once this seek completes.
        BlobVideoActivity.restoreSavedPosition(activity);
    }
}
