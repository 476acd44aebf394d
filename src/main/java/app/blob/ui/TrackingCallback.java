/*
 * Wraps a playback callback so loads that were chained record their media filename in the owner
 * activity's longAudioTokens before the wrapped callback receives the same arguments.
 */
package app.blob.ui;

import app.audio.AudioController;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class TrackingCallback implements AudioController.PlaybackCallback {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final AudioController.PlaybackCallback callback;

        public TrackingCallback(BlobHtmlActivity.JsBridgeCallbacks owner, AudioController.PlaybackCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void onLoaded(boolean wasChained, double maxTime, String mediaFilename) {
            // Loads that weren't chained pass through with nothing recorded.
            if (wasChained) {
                owner.activity.longAudioTokens.add(mediaFilename);
            }
            callback.onLoaded(wasChained, maxTime, mediaFilename);
        }
    }
