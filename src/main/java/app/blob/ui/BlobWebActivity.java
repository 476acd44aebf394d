package app.blob.ui;

import android.webkit.WebView;

import java.util.Locale;

/**
 * Base for blob screens that show images in a web view sized to fit it.
 */
public abstract class BlobWebActivity extends BlobBaseActivity {

    public WebView webView;

    public boolean isSvgSupported() {
        return true;
    }

    /**
     * Fills the format's two %s with the web view's width and height in CSS pixels and loads it
     * with the blob's folder as base, so image paths resolve relative to it.
     */
    public void loadSizedHtml(String format) {
        float density = getResources().getDisplayMetrics().density;
        // Pixels are divided by density: a 1080-pixel view at density 3.0 gives 360. Locale.US
        // keeps the digits ASCII.
        String html = String.format(Locale.US, format, Math.round(webView.getWidth() / density), Math.round(webView.getHeight() / density));
        webView.loadDataWithBaseURL(getPublicationContext().toUrl(blob.getBasePath()), html, "text/html", "utf-8", null);
    }
}
