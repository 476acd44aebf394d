/*
 * After a seek completes, requests audio focus and, if granted, starts playback at full volume
 * with the screen kept on.
 */
package app.blob.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;

import app.account.purchase.ReaderUtils;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

public class VideoSeekListener implements MediaPlayer.OnSeekCompleteListener {

    public final BlobVideoActivity activity;

    public VideoSeekListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        AudioManager am = activity.audioManager;
        int result = am.requestAudioFocus(activity, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mp.setVolume(1, 1);
            mp.start();
            ReaderUtils.setKeepScreenOn(activity, true);
            // Detached only after a successful start, so later seeks don't restart playback; when
            // focus is refused it stays attached and the next seek tries again.
            mp.setOnSeekCompleteListener(null);
        }
    }
}
