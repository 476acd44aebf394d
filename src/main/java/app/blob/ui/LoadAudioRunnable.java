/*
 * Deferred call that asks the owner activity's audio controller to play a track from a given
 * offset in seconds, passing the publication context and the caller's playback callback along
 * unchanged.
 */
package app.blob.ui;

import app.audio.AudioController;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class LoadAudioRunnable implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String trackId;
        public final AudioController.PlaybackCallback callback;
        public final double seconds;

        public LoadAudioRunnable(BlobHtmlActivity.JsBridgeCallbacks owner, String trackId, AudioController.PlaybackCallback callback, double seconds) {
            this.owner = owner;
            this.trackId = trackId;
            this.callback = callback;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            owner.activity.audioController.playSound(owner.activity.getPublicationContext(), trackId, callback, seconds);
        }
    }
