/*
 * Waits for the image screen's web view to be laid out, then builds a one-image HTML page and
 * loads it sized to the view. The listener removes itself before loading, so later layout passes
 * do not reload the page.
 */
package app.blob.ui;

import android.view.ViewTreeObserver;

import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;

/**
 * Builds the image page once the web view has its size.
 */
public class ImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BlobImageActivity activity;

    public ImageLayoutListener(BlobImageActivity activity) {this.activity = activity;}

    @Override
    public void onGlobalLayout() {
        // Removed first so the page is built once per registration; without this, every layout
        // pass would reload the web view.
        activity.webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // SVG images are embedded as objects when supported, otherwise the image is a CSS background
        String image = activity.blob.image.path;
        // The extension check ignores case, so "A.SVG" also takes the object path; SVG files on
        // screens without SVG support use the background path.
        if (image.toLowerCase().endsWith(".svg") && activity.isSvgSupported()) {
            // The doubled %% survives String.format in loadSizedHtml as a literal 100%, while the
            // two %s become the view's width and height in CSS pixels.
            activity.loadSizedHtml(
                    new StringBuilder("<html style='width:%spx;height:%spx'><body style='margin:0;'>" +
                            "<object style='width:100%%;height:100%%;' type='image/svg+xml' data='")
                            .append(image)
                            .append("'></object>" +
                                    "</body>" +
                                    "</html>")
                            .toString());
        } else {
            activity.loadSizedHtml(
                    new StringBuilder("<html style='width:%spx;height:%spx'>" +
                            "<body style='margin:0;background-image:url(")
                            .append(image)
                            .append(");background-size:contain;background-position:center;background-repeat:no-repeat'></body>" +
                                    "</html>")
                            .toString());
        }
    }
}
