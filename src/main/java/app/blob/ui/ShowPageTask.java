/*
 * Holds a marker index from the JavaScript bridge callbacks and passes it, as given, to the HTML
 * activity's selectPosition when the task runs.
 */
package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Highlights the position marker the page asked for.
 */
public class ShowPageTask implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final int index;

        public ShowPageTask(BlobHtmlActivity.JsBridgeCallbacks owner, int index) {
            this.owner = owner;
            this.index = index;
        }

        @Override
        public void run() {
            owner.activity.selectPosition(index);
        }
    }
