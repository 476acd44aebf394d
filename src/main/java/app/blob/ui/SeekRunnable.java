package app.blob.ui;

import android.os.Build;

import app.audio.AudioController;
import app.audio.AudioPlayer;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Seeks a loaded track to a time and leaves it paused.
 */
public class SeekRunnable implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String trackId;
        public final double seconds;

        @Override
        public void run() {
            AudioController player = BlobHtmlActivity.getAudioPlayer(owner.activity);

            // Stops current playback and recording before switching tracks.
            player.stopPlayback(null);
            player.stopCurrent();
            player.recorder.cancelRecording();

            AudioPlayer verification = player.players.get(trackId);
            if (verification != null) {
                player.currentPlayer = verification;
                // Seconds to milliseconds, truncated: 2.5 gives 2500.
                int time = (int) (seconds * 1000d);
                // A completed track is only re-seeked to a time before its end.
                if (!player.currentPlayer.completed || time < player.currentPlayer.player.getDuration()) {
                    player.currentPlayer.paused = true;
                    player.currentPlayer.pause();
                    // Clearing completed lets a later play start from the seek point.
                    player.currentPlayer.completed = false;
                    // on API 24+ a seek to 0 is sent as a seek to 1 ms
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && time == 0) {
                        time = 1;
                    }
                    player.currentPlayer.player.seekTo(time);
                }
            }
        }

        public SeekRunnable(BlobHtmlActivity.JsBridgeCallbacks owner, String trackId, double seconds) {
            this.owner = owner;
            this.trackId = trackId;
            this.seconds = seconds;
        }
    }
