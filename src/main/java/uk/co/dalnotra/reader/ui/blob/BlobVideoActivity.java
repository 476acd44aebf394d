/*
 * Plays a video asset on a SurfaceView through a MediaPlayer, exposes it to a MediaController
 * through the MediaPlayerControl methods, and pauses, ducks or resumes on audio focus changes.
 * Seeking to the saved position needs three conditions: the player is prepared, the display is
 * attached to the surface, and the activity is resumed; seekToSavedPosition checks all three and
 * is called from onResume and from surfaceCreated. A player is built in onCreate and again in
 * onRestart, and released in onStop. savedPosition and paused carry playback across stop and
 * recreation through the saved state bundle.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.MediaController;

import app.account.purchase.ReaderUtils;
import app.blob.ui.BlobBaseActivity;
import app.blob.ui.VideoCompletionListener;
import app.blob.ui.VideoErrorListener;
import app.blob.ui.VideoMediaController;
import app.blob.ui.VideoNoisyReceiver;
import app.blob.ui.VideoPreparedListener;
import app.blob.ui.VideoSeekListener;
import app.blob.ui.VideoSizeChangedListener;
import app.blob.ui.VideoTouchListener;

import java.io.IOException;

import uk.co.dalnotra.reader.ui.AspectRatioSurfaceView;
import uk.velteza.wps.R;

public class BlobVideoActivity extends BlobBaseActivity implements MediaController.MediaPlayerControl,
        AudioManager.OnAudioFocusChangeListener {

    public AspectRatioSurfaceView surfaceView;
    public MediaPlayer mediaPlayer;
    public MediaController mediaController;
    public BroadcastReceiver noisyReceiver;
    public AudioManager audioManager;

    /**
     * Restored from saved state; when true, seekToSavedPosition seeks without installing the
     * seek-complete listener.
     */
    public boolean paused = false;
    /**
     * Playback position in milliseconds, captured in onPause and used by seekToSavedPosition.
     */
    public int savedPosition = 0;
    public boolean prepared = false;
    public boolean displayAttached = false;
    /**
     * Tracks the surface independently of the player, so initPlayer can attach a new player at
     * once when the surface already exists, for example after onRestart.
     */
    public boolean surfaceAvailable = false;
    public boolean resumed = false;
    /**
     * Set on a transient focus loss so that regaining focus restarts playback; an explicit pause
     * clears it.
     */
    public boolean resumeOnFocus = false;

    @Override
    public boolean isOrientationLocked() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_paused", paused);
        outState.putInt("saved_position", savedPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            paused = savedInstanceState.getBoolean("is_paused");
            savedPosition = savedInstanceState.getInt("saved_position", savedPosition);
        }

        ViewGroup anchorView = getWindow().getDecorView().findViewById(android.R.id.content);

        initPlayer();

        surfaceView = findViewById(R.id.blob_video_media);
        mediaController = new VideoMediaController(this, this, anchorView);
        mediaController.setEnabled(false);
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(anchorView);

        surfaceView.setOnTouchListener(new VideoTouchListener(this));
        try {
            surfaceView.getHolder().addCallback(new SurfaceStateCallback());
        } catch (NullPointerException e) {
        }

        noisyReceiver = new VideoNoisyReceiver(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * onStop released the previous player, so returning from the stopped state needs a new one.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        initPlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        seekToSavedPosition();
    }

    /**
     * Does nothing until the display is attached, the activity is resumed and the player is
     * prepared, so whichever caller runs last performs the seek.
     */
    public final void seekToSavedPosition() {
        if (displayAttached && resumed && prepared) {
            if (!paused) {
                mediaPlayer.setOnSeekCompleteListener(new VideoSeekListener(this));
            }
            mediaPlayer.seekTo(savedPosition);
        }
    }

    /**
     * Saves the position but leaves paused unchanged, so the seek on return can still tell whether
     * the user had paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        resumed = false;

        if (prepared) {
            audioManager.abandonAudioFocus(this);
            mediaPlayer.pause();
            ReaderUtils.setKeepScreenOn(this, false);
            savedPosition = mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(noisyReceiver);
        // After release, mediaPlayer is null until onRestart builds a new one.
        releasePlayer();
    }

    /**
     * Both flags are reset because they describe the new player, not the one that was released.
     */
    public final void initPlayer() {
        mediaPlayer = new MediaPlayer();
        prepared = false;
        displayAttached = false;

        if (surfaceAvailable) {
            mediaPlayer.setDisplay(surfaceView.getHolder());
            displayAttached = true;
        }

        mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
        mediaPlayer.setOnErrorListener(new VideoErrorListener(this));
        mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeChangedListener(this));
        // The asset's descriptor, offset and length let the player read the video from inside a
        // larger file; the descriptor is closed when the try block ends.
        try (AssetFileDescriptor ad = getPublicationContext().openAsset(blob.getPath(blob.video.path))) {
            mediaPlayer.setDataSource(ad.getFileDescriptor(), ad.getStartOffset(), ad.getLength());
        } catch (IOException e) {
            // Returning here skips prepareAsync, so this path never makes the player prepared, and
            // start, seekTo and getDuration stay no-ops.
            return;
        }
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
    }

    /**
     * Disables the controller first, then resets and releases the player and drops the reference,
     * so that isPlaying and getCurrentPosition fall back to their defaults.
     */
    public final void releasePlayer() {
        mediaController.setEnabled(false);
        prepared = false;
        displayAttached = false;
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Playback starts only if the player is prepared and focus is granted; otherwise nothing
     * changes and paused keeps its value.
     */
    @Override
    public void start() {
        if (prepared) {
            int result = audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
                ReaderUtils.setKeepScreenOn(this, true);
                paused = false;
            }
        }
    }

    @Override
    public void pause() {
        // Cleared so that a later focus gain does not restart playback the user paused.
        resumeOnFocus = false;
        if (prepared) {
            audioManager.abandonAudioFocus(this);
            mediaPlayer.pause();
            ReaderUtils.setKeepScreenOn(this, false);
            paused = true;
        }
    }

    @Override
    public int getDuration() {
        // Reports 0 until the player is prepared.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (prepared) mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Permanent loss goes through pause(), which abandons focus. Transient loss pauses only the
     * player and remembers to resume. Ducking lowers the volume to 0.2, and a gain restores full
     * volume and restarts playback if a transient loss paused it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS: {
                pause();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                mediaPlayer.pause();
                resumeOnFocus = true;
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                mediaPlayer.setVolume(0.2f, 0.2f);
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN: {
                mediaPlayer.setVolume(1.0f, 1.0f);
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    mediaPlayer.start();
                }
                break;
            }
        }
    }

    /**
     * Keeps the player's display in step with the surface: it is attached on creation if a player
     * exists, and on destruction a prepared player is paused and the display is detached.
     */
    private class SurfaceStateCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
                displayAttached = true;
            }
            surfaceAvailable = true;
            seekToSavedPosition();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (mediaPlayer != null) {
                if (prepared) {
                    audioManager.abandonAudioFocus(BlobVideoActivity.this);
                    mediaPlayer.pause();
                    ReaderUtils.setKeepScreenOn(BlobVideoActivity.this, false);
                }
                mediaPlayer.setDisplay(null);
                displayAttached = false;
            }
            surfaceAvailable = false;
        }
    }

}
