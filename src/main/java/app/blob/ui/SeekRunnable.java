/*
 * Moves a named track to a position and leaves it paused: playback and recording are stopped
 * first, the track becomes the current player, and its MediaPlayer seeks when the position is
 * reachable.
 */
package app.blob.ui;

import android.os.Build;

import app.audio.AudioController;
import app.audio.AudioPlayer;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class SeekRunnable implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String trackId;
        public final double seconds;

        @Override
        public void run() {
            AudioController controller = owner.activity.audioController;

            controller.stopPlayback(null);
            controller.stopCurrent();
            controller.recorder.cancelRecording();

            AudioPlayer track = controller.players.get(trackId);
            if (track != null) {
                controller.currentPlayer = track;
                // Seconds become whole milliseconds by truncation, e.g. 2.5 gives 2500 and 1.9999
                // gives 1999.
                int time = (int) (seconds * 1000d);
                // A completed track is moved only when the target lies before its duration; an
                // unfinished track seeks to any time. The track stays paused afterwards.
                if (!controller.currentPlayer.completed || time < controller.currentPlayer.player.getDuration()) {
                    controller.currentPlayer.paused = true;
                    controller.currentPlayer.pause();
                    controller.currentPlayer.completed = false;
                    // on API 24+ a seek to 0 is sent as a seek to 1 ms
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && time == 0) {
                        time = 1;
                    }
                    controller.currentPlayer.player.seekTo(time);
                }
            }
        }

        public SeekRunnable(BlobHtmlActivity.JsBridgeCallbacks owner, String trackId, double seconds) {
            this.owner = owner;
            this.trackId = trackId;
            this.seconds = seconds;
        }
    }
