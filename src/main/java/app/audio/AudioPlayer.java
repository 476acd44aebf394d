/*
 * Wraps one clip, created by AudioController.playSound and kept in its players map. The
 * constructor prepares synchronously. onPrepared either seeks to the requested start or reports
 * the clip as loaded. onSeekComplete reports loading after that first seek, while any other seek
 * starts playback through play(). Focus callbacks pause, duck or resume the clip. The public flags
 * are read by AudioController.getState to pick a status.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {

    public AudioManager audioManager;
    public AudioController.PlaybackCallback callback;
    public String id;

    /**
     * Milliseconds, truncated by the int cast: a start of 1.5 seconds becomes 1500, and 0.0009
     * becomes 0.
     */
    public int start;
    public final MediaPlayer player = new MediaPlayer();
    public final String name;

    /**
     * Set by onCompletion; getState reports "finished" when this is true and the clip is neither
     * playing nor flagged to resume.
     */
    public boolean completed = false;
    /**
     * Marks the initial seek, so onSeekComplete can tell it apart from later seeks.
     */
    public boolean seeking = false;
    /**
     * Set on a transient focus loss; the next gain restarts playback and clears it.
     */
    public boolean resumeOnFocus = false;
    /**
     * Cleared when a later seek starts playback; while it is set, getState reports "playing".
     */
    public boolean paused = false;

    public AudioPlayer(Context context, String name, AudioController controller, AssetFileDescriptor afd, AudioController.PlaybackCallback callback, String id, double start) throws IOException {
        this.name = name;
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
        this.id = id;
        this.start = (int) (start * 1000);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);

        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
        } catch (IOException e) {
            // The native player is released here because this object never reaches the
            // controller's map.
            player.release();
            throw e;
        }
    }

    public void pause() {
        // Cleared first, so that a focus gain already pending cannot restart the clip after the
        // pause.
        resumeOnFocus = false;
        audioManager.abandonAudioFocus(this);

        if (player.isPlaying()) player.pause();
    }

    public final void play() {
        int result = audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
        // When focus is refused, nothing plays and no state changes.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.setVolume(1.0f, 1.0f);
            player.start();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Reclaim audio focus, maybe we lost it earlier?
                player.setVolume(1.0f, 1.0f);

                // Only a clip paused by a transient loss restarts; one paused by the user or by a
                // full loss stays paused.
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    player.start();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus: pause playback and give up focus.
                player.pause();
                // resumeOnFocus is left unchanged, so a clip paused this way is not resumed on the
                // next gain.
                audioManager.abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback; resume when focus comes back.
                player.pause();
                resumeOnFocus = true;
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
        audioManager.abandonAudioFocus(this);
        completed = true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // With a start of 1500 and a duration of 60000, the player seeks and onSeekComplete
        // reports loading. A start of 0, or one at or past the end, reports at once with 60000
        // shown as 60.0 seconds.
        if (start > 0 && start < player.getDuration()) {
            seeking = true;
            player.seekTo(start);
        } else {
            callback.onLoaded(true, player.getDuration() / 1000.0, id);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Loading never starts playback; only seeks after the first one call play().
        if (seeking) {
            seeking = false;
            callback.onLoaded(true, player.getDuration() / 1000.0, id);
        } else {
            play();
            paused = false;
        }
    }

    /**
     * Immutable snapshot built by AudioController.getState. status is "invalid", "playing",
     * "finished" or "paused", and position is in seconds.
     */
    public static class PlaybackState {
        public final String name;
        public final String status;
        public final double position;

        public PlaybackState(String name, String status, double position) {
            this.name = name;
            this.status = status;
            this.position = position;
        }
    }
}
