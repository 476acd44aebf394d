/*
 * When the video ends, releases keep-screen-on and audio focus, marks the activity paused, leaves
 * the controls showing and completes the task.
 */
package app.blob.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;

import app.account.purchase.ReaderUtils;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final BlobVideoActivity activity;

    public VideoCompletionListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        ReaderUtils.setKeepScreenOn(activity, false);
        AudioManager am = activity.audioManager;
        am.abandonAudioFocus(activity);
        activity.paused = true;
        // A timeout of Integer.MAX_VALUE milliseconds keeps the controls up with no practical
        // limit.
        activity.mediaController.show(Integer.MAX_VALUE);
        activity.finishTask();
    }
}
