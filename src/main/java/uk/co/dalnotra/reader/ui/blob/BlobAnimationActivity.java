/*
 * Displays an animation blob in a web view scaled to fit. onCreate wires up the web view, a global
 * layout listener and the close and restart buttons, each built around this activity. fitToView
 * reads the web view's current pixel size, so it only gives a usable scale once layout has
 * measured the view. It then sets that scale and loads the blob from the publication.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageButton;

import app.blob.ui.AnimationLayoutListener;
import app.blob.ui.AnimationReloadClickListener;
import app.blob.ui.BlobBaseActivity;

import uk.velteza.wps.R;

public class BlobAnimationActivity extends BlobBaseActivity {

    public WebView webView;

    // Scales the web view so the whole animation fits inside it, then loads it.
    public static void fitToView(BlobAnimationActivity activity) {
        float viewWidth = activity.webView.getWidth();
        float viewHeight = activity.webView.getHeight();
        float contentWidth = activity.blob.animation.width;
        float contentHeight = activity.blob.animation.height;
        // The two aspect ratios are compared by cross-multiplying, which avoids division. If the
        // content is relatively wider than the view, width limits the fit; otherwise height does.
        // For example, a 1000x500 view with 400x400 content gives 200000 > 400000, which is false,
        // so the scale is 500/400 = 1.25.
        float scale = contentWidth * viewHeight > viewWidth * contentHeight ? viewWidth / contentWidth : viewHeight / contentHeight;
        // setInitialScale takes a percentage, so 1.25 becomes 125.
        activity.webView.setInitialScale(Math.round(scale * 100.0F));
        activity.webView.loadUrl(activity.getPublicationContext().toUrl(activity.blob.getBlobPath()));
    }

    @Override
    public boolean isOrientationLocked() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.blob_html_webview);
        ViewTreeObserver observer = webView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new AnimationLayoutListener(this));
        findViewById(R.id.blob_btn_close).setOnClickListener(this);
        ImageButton btnRestart = findViewById(R.id.blob_btn_restart);
        // The restart button is optional in the layout; it is only shown and wired when the layout
        // has it.
        if (btnRestart != null) {
            btnRestart.setVisibility(View.VISIBLE);
            btnRestart.setOnClickListener(new AnimationReloadClickListener(this));
        }
    }
}
