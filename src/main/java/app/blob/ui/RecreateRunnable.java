/*
 * Clears the owner activity's polarState and sets its finishRequested flag, then asks the activity
 * to recreate itself.
 */
package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class RecreateRunnable implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;

        public RecreateRunnable(BlobHtmlActivity.JsBridgeCallbacks owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.activity.polarState = null;
            owner.activity.finishRequested = true;
            owner.activity.recreate();
        }
    }
