/*
 * Holds caption text from the JavaScript bridge callbacks and writes it into the HTML activity's
 * caption view when run; that view must be touched on the UI thread.
 */
package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Sets the caption text of the HTML screen.
 */
public class SetTextTask implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String text;

        public SetTextTask(BlobHtmlActivity.JsBridgeCallbacks owner, String text) {
            this.owner = owner;
            this.text = text;
        }

        @Override
        public void run() {
            owner.activity.caption.setText(text);
        }
    }
