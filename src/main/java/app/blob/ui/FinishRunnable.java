/*
 * Finishes the JS bridge owner's activity with result code 3, which a BlobBaseActivity parent
 * turns into 4 before finishing as well.
 */
package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class FinishRunnable implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;

        public FinishRunnable(BlobHtmlActivity.JsBridgeCallbacks owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.activity.setResult(3);
            owner.activity.finish();
        }
    }
