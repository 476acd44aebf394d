package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Runs a script in the HTML screen's web view through a "javascript:" URL, so it must run on the
 * UI thread.
 */
public class RunJavascriptTask implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String script;

        public RunJavascriptTask(BlobHtmlActivity.JsBridgeCallbacks owner, String script) {
            this.owner = owner;
            this.script = script;
        }

        @Override
        public void run() {
            // The script is appended as-is: "next()" becomes the URL "javascript:next()".
            String url = new StringBuilder("javascript:")
                    .append(script)
                    .toString();

            owner.activity.webView.loadUrl(url);
        }
    }
