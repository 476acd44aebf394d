/*
 * Shows an image blob in a web view, with the image's caption placed in the caption view when it
 * has one. onCreate wires the close button and registers a global layout listener built around
 * this activity.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.blob.ui.BlobWebActivity;
import app.blob.ui.ImageLayoutListener;

import uk.velteza.wps.R;

public class BlobImageActivity extends BlobWebActivity implements View.OnClickListener {

    @Override
    public boolean isOrientationLocked() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caption is set only when the image has one; otherwise the layout keeps its default.
        if (blob.image.caption != null) {
            TextView caption = findViewById(R.id.blob_caption);
            caption.setText(blob.image.caption);
        }
        // The web view is looked up after the base onCreate has run, and the layout listener below
        // is attached to it.
        webView = findViewById(R.id.blob_html_webview);

        findViewById(R.id.blob_btn_close).setOnClickListener(this);

        // The listener is registered on the web view's own tree observer, so it fires on that
        // view's layout passes.
        ViewTreeObserver viewTreeObserver = webView.getViewTreeObserver();
        ImageLayoutListener listener = new ImageLayoutListener(this);
        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }
}
