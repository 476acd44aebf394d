/*
 * Plays one clip at a time through a single reused MediaPlayer, and only while it holds audio
 * focus. load prepares the clip synchronously. onPrepared requests focus and starts playback
 * through startIfGranted, and a later focus gain starts it again the same way. On completion, the
 * controller's playbackListener is notified and cleared. stop resets the player and gives up
 * focus, ready for the next load. The focusGranted flag ties these steps together: it is the gate
 * startIfGranted checks.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioFocusPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Set on a grant or a gain callback; cleared by stop, by completion and by any
     * IllegalStateException from the player.
     */
    public boolean focusGranted = false;
    public AudioManager audioManager;
    public AudioController controller;
    /**
     * Reused for every clip; stop's reset returns it to the idle state so load can set a new data
     * source.
     */
    public final MediaPlayer player = new MediaPlayer();

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusGranted = true;
                startIfGranted();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Goes through the controller, which reports the interruption and then calls stop
                // here, so focus is abandoned too.
                controller.stopPlayback(null);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback.
                try {
                    if (player.isPlaying()) player.pause();
                } catch (IllegalStateException ise) {
                    // The player was not in a state that can pause, so it must not be restarted on
                    // the next gain.
                    focusGranted = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                player.setVolume(0.2f, 0.2f);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (controller.playbackListener != null) {
            controller.playbackListener.onAudioFinished();
            controller.playbackListener = null;
        }
        // Cleared so that a later focus gain does not restart the finished clip.
        focusGranted = false;
    }

    public AudioFocusPlayer(Context context, AudioController controller) {
        this.controller = controller;
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    public final void startIfGranted() {
        try {
            if (focusGranted) {
                player.setVolume(1.0f, 1.0f);
                player.start();
            }
        } catch (IllegalStateException ise) {
            focusGranted = false;
        }
    }

    public void load(AssetFileDescriptor afd) throws IOException {
        // Offset and length let a clip stored inside a larger asset file be read. prepare runs
        // synchronously, and its exceptions reach playDescriptor.
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        player.prepare();
    }

    public void stop() {
        // reset comes before abandoning focus, so no focus callback can restart the old clip.
        player.reset();
        focusGranted = false;
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int result = audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
        // When focus is refused, the clip stays prepared but silent until a gain callback arrives.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusGranted = true;
            startIfGranted();
        } else {
            focusGranted = false;
        }
    }
}
