/*
 * Starts a named track on the owner's audio controller after stopping any playback and recording
 * in progress.
 */
package app.blob.ui;

import app.audio.AudioController;
import app.audio.AudioPlayer;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class PlayRunnable implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String trackId;

        public PlayRunnable(BlobHtmlActivity.JsBridgeCallbacks owner, String trackId) {
            this.owner = owner;
            this.trackId = trackId;
        }

        @Override
        public void run() {
            AudioController controller = owner.activity.audioController;

            // Stopped before the lookup, so an unknown trackId still silences current audio and
            // cancels recording but plays nothing.
            controller.stopPlayback(null);
            controller.recorder.cancelRecording();

            // start playing the specified sound
            AudioPlayer track = controller.players.get(trackId);
            if (track != null) {
                // Switching tracks stops the old player; replaying the same track keeps it and
                // clears its completed flag before play.
                if (track != controller.currentPlayer) {
                    controller.stopCurrent();
                }
                controller.currentPlayer = track;
                controller.currentPlayer.completed = false;
                controller.currentPlayer.play();
            }
        }
    }
