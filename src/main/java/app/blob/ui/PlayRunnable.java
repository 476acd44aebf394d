package app.blob.ui;

import app.audio.AudioController;
import app.audio.AudioPlayer;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Plays a loaded track, stopping any other track first.
 */
public class PlayRunnable implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String trackId;

        public PlayRunnable(BlobHtmlActivity.JsBridgeCallbacks owner, String trackId) {
            this.owner = owner;
            this.trackId = trackId;
        }

        @Override
        public void run() {
            AudioController player = BlobHtmlActivity.getAudioPlayer(owner.activity);

            player.stopPlayback(null);
            player.recorder.cancelRecording();

            // start playing the specified sound
            AudioPlayer verification = player.players.get(trackId);
            // Unknown track ids do nothing.
            if (verification != null) {
                // Replaying the current track skips stopCurrent, so it resumes instead of being
                // reset.
                if (verification != player.currentPlayer) {
                    player.stopCurrent();
                }
                player.currentPlayer = verification;
                player.currentPlayer.completed = false;
                player.currentPlayer.play();
            }
        }
    }
