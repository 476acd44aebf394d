/*
 * Runs a script in a page's web view by loading it as a javascript: URL.
 * PageBridgeCallback.evaluateJs hands it to the listener's runOnUiThread.
 */
package app.reader.pager;

public class JsEvalRunnable implements Runnable {
    public final PagesAdapter.PageBridgeCallback bridge;
    public final String script;

    public JsEvalRunnable(PagesAdapter.PageBridgeCallback bridge, String script) {
        this.bridge = bridge;
        this.script = script;
    }

    @Override
    public void run() {
        String url = new StringBuilder("javascript:")
                .append(script)
                .toString();

        bridge.webView.loadUrl(url);
    }
}
