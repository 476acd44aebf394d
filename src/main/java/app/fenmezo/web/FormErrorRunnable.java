/*
 * Shows the form identification error, with the WebView's current URL appended to the message,
 * through the activity's one-time error dialog.
 */
package app.fenmezo.web;

import android.webkit.WebView;

import uk.velteza.wps.R;

public class FormErrorRunnable implements Runnable {
    public final FenmezoWebActivity activity;

    public FormErrorRunnable(FenmezoWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        WebView webView = this.activity.webView;
        this.activity.showErrorDialog(this.activity.getString(R.string.fenmezo_dialog_form_identification_failed) + webView.getUrl());
    }
}
