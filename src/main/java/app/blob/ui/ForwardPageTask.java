/*
 * Carries a marker count from the JavaScript bridge callbacks to the HTML activity, which applies
 * it through setPositionCount when the task runs.
 */
package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Sets the number of position markers the page asked for.
 */
public class ForwardPageTask implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final int count;

        public ForwardPageTask(BlobHtmlActivity.JsBridgeCallbacks owner, int count) {
            this.owner = owner;
            this.count = count;
        }

        @Override
        public void run() {
            owner.activity.setPositionCount(count);
        }
    }
