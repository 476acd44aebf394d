/*
 * Runs JavaScript in the loaded page that hands window.mobileFormId to didLoadForm on the object
 * registered as formIdentifier.
 */
package app.fenmezo.web;

import android.webkit.WebView;

public class DidLoadFormRunnable implements Runnable {
    public final WebView webView;

    public DidLoadFormRunnable(FenmezoWebActivity.FenmezoWebViewClient client, WebView webView){
        this.webView = webView;
    }

    @Override
    public void run() {
        this.webView.loadUrl("javascript:window.formIdentifier.didLoadForm(window.mobileFormId)");
    }
}
