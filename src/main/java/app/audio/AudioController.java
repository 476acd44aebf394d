/*
 * Coordinates the app's audio, with two playback paths and recording. playDescriptor and
 * stopPlayback drive one focus-managed stream in AudioFocusPlayer, whose end is reported through
 * playbackListener. playSound creates independent AudioPlayer clips stored under random ids, and
 * getState reads them back as snapshots. Before recording starts, both playback paths are stopped.
 * AudioFocusPlayer and AudioRecorder read and clear playbackListener and recordingListener
 * directly, so these fields are shared state.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.storage.BookStorage;

/**
 * Holds and manage references to the audio stuff
 * (AudioPlayer & AudioRecorder). Maintains global
 * state about what's currently been recorded or played
 * and tells the audio things to stop as required.
 */
public class AudioController {

    public Context context;
    public AudioPlayer currentPlayer;
    /**
     * Keyed by the UUID strings generated in playSound; the same id is handed to the caller
     * through PlaybackCallback.onLoaded.
     */
    public Map<String, AudioPlayer> players;
    public AudioFocusPlayer focusPlayer;
    @SuppressLint("StaticFieldLeak")
    public static AudioController instance;
    public AudioRecorder recorder;

    /**
     * Belongs to the clip in AudioFocusPlayer: cleared after onAudioFinished on completion, or
     * after onAudioInterrupted in stopPlayback.
     */
    public PlaybackListener playbackListener = null;
    public RecordingCallback recordingListener = null;

    public interface PlaybackListener {
        void onAudioFinished();

        void onAudioInterrupted();
    }

    public interface PlaybackCallback {
        void onLoaded(boolean ok, double duration, String id);
    }

    public interface RecordingCallback {
        void onRecordingFinished();
    }


    public AudioController(Context context) {
        // Keeping the application context rather than the one passed in means this long-lived
        // object does not hold on to an activity.
        this.context = context.getApplicationContext();
        players = new HashMap<String, AudioPlayer>();

        NoisyReceiver noisyReceiver = new NoisyReceiver(this);
        // This broadcast fires when output is about to switch back to the speaker, for example
        // when headphones are unplugged.
        this.context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        focusPlayer = new AudioFocusPlayer(context, this);
        recorder = new AudioRecorder(context, this);
    }

    /**
     * A caller restarting its own playback passes its listener so it is not told it was
     * interrupted; passing null interrupts whoever is listening.
     */
    public void stopPlayback(PlaybackListener listener) {
        if (playbackListener != null && playbackListener != listener) {
            playbackListener.onAudioInterrupted();
        }
        playbackListener = null;
        focusPlayer.stop();
    }

    public void stopCurrent() {
        if (currentPlayer != null) {
            currentPlayer.pause();
            currentPlayer = null;
        }
    }


    public AudioPlayer.PlaybackState getState(String id) {
        AudioPlayer valid = players.get(id);
        if (valid == null) {
            return new AudioPlayer.PlaybackState(null, "invalid", 0.0);
        }
        // MediaPlayer reports milliseconds, so a position of 2500 is returned as 2.5 seconds.
        double seconds = valid.player.getCurrentPosition() / 1000.0;
        // A clip paused by a transient focus loss still counts as playing, because it will resume
        // on its own.
        if (valid.player.isPlaying() || valid.resumeOnFocus || valid.paused) {
            return new AudioPlayer.PlaybackState(valid.name, "playing", seconds);
        }
        if (valid.completed) {
            return new AudioPlayer.PlaybackState(valid.name, "finished", seconds);
        }
        return new AudioPlayer.PlaybackState(valid.name, "paused", seconds);
    }

    /**
     * The listener is set before loading, so a failed load can report the interruption and clear
     * it again.
     */
    public final void playDescriptor(AssetFileDescriptor afd, PlaybackListener listener) {
        playbackListener = listener;
        try {
            focusPlayer.load(afd);
        } catch (Exception e) {
            if (listener != null) listener.onAudioInterrupted();
            playbackListener = null;
        }
    }

    public void playSound(BookStorage storage, String name, PlaybackCallback callback, double start) {
        try {
            // A name of "intro" opens "assets/intro.mp3" from the book's storage.
            AssetFileDescriptor afd = storage.openAsset("assets/" + name + ".mp3");
            String id = UUID.randomUUID().toString();
            AudioPlayer player = new AudioPlayer(context, name, this, afd, callback, id, start);
            players.put(id, player);
        } catch (IOException ioe) {
            // This also catches the IOException that AudioPlayer's constructor rethrows when
            // preparing fails; the caller gets ok=false, duration -1.0 and no id.
            if (callback != null) callback.onLoaded(false, -1.0, null);
        }
    }

    /**
     * Stopping playback with a null listener tells any focus-player listener it was interrupted.
     */
    public void startRecording(BookStorage bookStorage, String bookTitle, RecordingCallback listener) {
        // Ensure we're not playing anything.
        stopPlayback(null);
        stopCurrent();

        // Cancel any prior recording in progress.
        if (recordingListener != null) {
            if (recordingListener != listener) {
                recordingListener.onRecordingFinished();
            }
            // Cleared before cancelRecording, so releaseRecorder does not notify the old listener
            // a second time.
            recordingListener = null;
        }
        recorder.cancelRecording();

        File targetDir = bookStorage.getRecordingsDirectory();
        recorder.startRecording(bookTitle, targetDir);
        // Assigned after the recorder starts; releaseRecorder later calls it when this session
        // ends.
        recordingListener = listener;
    }

}
