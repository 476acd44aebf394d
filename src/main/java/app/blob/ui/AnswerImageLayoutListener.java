/*
 * After the web view's first layout, builds an HTML page holding both the question and answer
 * images and hands it to loadSizedHtml, with the body class choosing which image is visible. SVG
 * files on devices that support them are embedded as objects; everything else becomes CSS
 * backgrounds.
 */
package app.blob.ui;

import android.view.ViewTreeObserver;

import uk.co.dalnotra.reader.ui.blob.BlobAnswerImageActivity;

public class AnswerImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BlobAnswerImageActivity activity;

    public AnswerImageLayoutListener(BlobAnswerImageActivity activity) {this.activity = activity;}

    @Override
    public void onGlobalLayout() {
        // Unregistered at once because global layout fires again on later passes and would reload
        // the page each time.
        activity.webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // SVG images are embedded as objects when supported, otherwise both images are CSS backgrounds;
        // the body class picks whether the question or the answer image is shown
        if (activity.blob.answerImage.question.toLowerCase().endsWith(".svg") && activity.isSvgSupported()) {
            // The two %s size slots are left for loadSizedHtml, and literal percent signs appear
            // as %% in this template, the escaping a format string needs. With showingAnswer false
            // the body gets class qimg, so the style rule hides #aobj and only the question object
            // shows.
            activity.loadSizedHtml(
                    new StringBuilder("<html style='width:%spx;height:%spx'><style>" +
                            ".qimg #aobj, .aimg #qobj {display: none;}" +
                            "</style><body class=")
                            .append(!activity.showingAnswer ? "qimg" : "aimg")
                            .append(" style='margin:0;'>" +
                                    "<object style='width:100%%;height:100%%;' type='image/svg+xml' id=qobj data='")
                            .append(activity.blob.answerImage.question)
                            .append("'></object>" +
                                    "<object style='width:100%%;height:100%%;' type='image/svg+xml' id=aobj data='")
                            .append(activity.blob.answerImage.answer)
                            .append("'></object>" +
                                    "</body>" +
                                    "</html>")
                            .toString());
        } else {
            // Only the question filename is checked for .svg. Here both URLs go into the qimg and
            // aimg rules and the body class picks one; background-size contain scales the image to
            // fit, centred and not repeated.
            activity.loadSizedHtml(
                    new StringBuilder("<html style='width:%spx;height:%spx'><style>" +
                            ".qimg {background-image:url(")
                            .append(activity.blob.answerImage.question)
                            .append(");}" +
                                    ".aimg {background-image:url(")
                            .append(activity.blob.answerImage.answer)
                            .append(");}" +
                                    "</style>" +
                                    "<body class=")
                            .append(!activity.showingAnswer ? "qimg" : "aimg")
                            .append(" style='margin:0;background-size:contain;background-position:center;background-repeat:no-repeat'></body>" +
                                    "</html>")
                            .toString());
        }
    }
}
