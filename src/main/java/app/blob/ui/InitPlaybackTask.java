package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Stops the short sound the page started; the page's own listener is not told it was interrupted.
 */
public class InitPlaybackTask implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;

        public InitPlaybackTask(BlobHtmlActivity.JsBridgeCallbacks owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // The activity's own callbacks are passed here, where NoisyReceiver passes null.
            owner.activity.audioController.stopPlayback(owner.activity.audioCallbacks);
        }
    }
