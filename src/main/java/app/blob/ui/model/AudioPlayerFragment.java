package app.blob.ui.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import app.account.purchase.ReaderUtils;

/**
 * Headless fragment holding the karaoke track's player, retained so playback survives rotation.
 * The activity it is attached to hears when playback stops or completes.
 */
public class AudioPlayerFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Must be implemented by the host activity: onAttach casts the context to it, and a
     * ClassCastException is thrown otherwise.
     */
    public interface PlaybackListener {
        void onPlaybackStopped();

        void onPlaybackComplete();
    }

    public PlaybackListener listener;
    public AudioManager audioManager;
    /**
     * Created with the fragment and released in onDestroy; it must not be used after that.
     */
    public final MediaPlayer player = new MediaPlayer();

    /**
     * The path is relative to the book directory.
     */
    public static AudioPlayerFragment newInstance(String audioPath) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putString("audio_path", audioPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (PlaybackListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every callback below checks for null, so events that arrive while detached are dropped.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context keeps the audio service from holding on to the activity.
        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        player.setOnCompletionListener(this);
        String path = getArguments().getString("audio_path");
        try {
            // If opening or preparing fails, the error is only printed and the fragment carries
            // on.
            AssetFileDescriptor afd = ReaderUtils.getPublicationHost(getActivity()).getPublicationContext().openAsset(path);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // prepare() is synchronous, so the track can be played as soon as this returns.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    public void play() {
        // AUDIOFOCUS_GAIN asks for focus of unknown length; playback starts only once it is
        // granted.
        int result = audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
        // When focus is refused, nothing plays.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Full volume in case an earlier duck left it at 0.2.
            player.setVolume(1.0f, 1.0f);
            player.start();
        }
    }

    public void pause() {
        if (player.isPlaying()) player.pause();
        // Focus is given up even when the player was not playing.
        audioManager.abandonAudioFocus(this);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Focus is given up when the track ends; the listener hears of it only while attached.
        audioManager.abandonAudioFocus(this);
        if (listener != null) {
            listener.onPlaybackComplete();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores the volume after a duck.
                player.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus: pause playback and give up focus; the activity shows the play
                // button again.
                pause();
                if (listener != null) {
                    listener.onPlaybackStopped();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                player.setVolume(0.2f, 0.2f);
                break;
        }
    }
}
