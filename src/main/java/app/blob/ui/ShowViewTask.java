package app.blob.ui;

import android.view.View;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Shows the button bar child whose tag is the given name.
 */
public class ShowViewTask implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String id;

        public ShowViewTask(BlobHtmlActivity.JsBridgeCallbacks owner, String id) {
            this.owner = owner;
            this.id = id;
        }

        @Override
        public void run() {
            // Names the layout does not carry are ignored.
            View view = owner.activity.buttonBar.findViewWithTag(id);
            if (view != null) {
                // A view hidden with GONE by HideViewTask takes up its space in the bar again.
                view.setVisibility(View.VISIBLE);
            }
        }
    }
