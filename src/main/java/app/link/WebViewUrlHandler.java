/*
 * Never takes over WebView URL loading, because shouldOverrideUrlLoading always returns false.
 */
package app.link;

import android.net.Uri;
import android.webkit.WebView;

public class WebViewUrlHandler {
    public boolean shouldOverrideUrlLoading(WebView view, Uri url) {
        return false;
    }
}
