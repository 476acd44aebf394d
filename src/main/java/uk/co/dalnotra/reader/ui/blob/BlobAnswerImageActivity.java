/*
 * Shows an image blob with a question and an answer view, toggled by two buttons. The toggle sets
 * the class of the page's body to "aimg" or "qimg" through a javascript: URL, and shows only the
 * button that switches back. Whether the answer is showing survives recreation through the saved
 * instance state.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;

import app.blob.ui.AnswerImageLayoutListener;
import app.blob.ui.BlobWebActivity;

import uk.velteza.wps.R;

public class BlobAnswerImageActivity extends BlobWebActivity implements View.OnClickListener {

    /**
     * Defaults to the question view. It is restored from the bundle in onCreate and written back
     * in onSaveInstanceState.
     */
    public boolean showingAnswer = false;

    public View showButton;
    public View hideButton;

    @Override
    public boolean isOrientationLocked() {
        return true;
    }

    public final void setShowingAnswer(boolean showingAnswer) {
        String newClassName = showingAnswer ? "aimg" : "qimg";
        // This relies on JavaScript being enabled, which onCreate does before any button can be
        // clicked.
        webView.loadUrl("javascript:document.getElementsByTagName('body')[0].setAttribute('class', '" + newClassName + "')");
        this.showingAnswer = showingAnswer;

        // Exactly one of the two buttons ends up visible: showing the answer reveals the hide
        // button, and hiding it reveals the show button.
        View change;
        if (showingAnswer) {
            showButton.setVisibility(View.GONE);
            change = hideButton;
        } else {
            hideButton.setVisibility(View.GONE);
            change = showButton;
        }
        change.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // After a show or hide click, the click is still passed to the base class, which also
        // receives close-button clicks.
        if (id == R.id.blob_btn_show) {
            setShowingAnswer(true);
        }

        if (id == R.id.blob_btn_hide) {
            setShowingAnswer(false);
        }

        super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.blob_html_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // A missing key falls back to the current value, which is false.
        if (savedInstanceState != null) {
            showingAnswer = savedInstanceState.getBoolean("is_showing_answer", showingAnswer);
        }

        // The button for the restored state is made visible on the next line; the other button
        // keeps its layout default.
        showButton = findViewById(R.id.blob_btn_show);
        hideButton = findViewById(R.id.blob_btn_hide);
        (showingAnswer ? hideButton : showButton).setVisibility(View.VISIBLE);

        showButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);

        findViewById(R.id.blob_btn_close).setOnClickListener(this);

        ViewTreeObserver viewTreeObserver = webView.getViewTreeObserver();
        AnswerImageLayoutListener listener = new AnswerImageLayoutListener(this);
        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same key that onCreate reads back.
        outState.putBoolean("is_showing_answer", showingAnswer);
    }
}
