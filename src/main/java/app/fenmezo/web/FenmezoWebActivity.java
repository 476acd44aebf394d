/*
 * Hosts web-page forms in a WebView: subclasses supply the title, the starting form and the check
 * of form ids. After each page load the client runs JavaScript that reports the page's form id
 * through the formIdentifier bridge, and an id the subclass rejects becomes an error dialog. Links
 * with the fenmezo scheme finish the activity or show errors, while ext-http, ext-https and mailto
 * links go to other apps. Load and SSL errors blank the page and show one error dialog whose
 * button cancels the activity.
 */
package app.fenmezo.web;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.account.purchase.ReaderUtils;
import app.manifest.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.velteza.wps.R;

public abstract class FenmezoWebActivity extends BaseActivity {

    /**
     * Reads title and message from the argument bundle that showErrorDialog sets, so it must be
     * created with those arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle arguments = getArguments();
            builder.setTitle(arguments.getString("title"));
            builder.setMessage(arguments.getString("message"));
            builder.setPositiveButton(R.string.dialog_ok, new DismissClickListener(this));
            return builder.create();
        }

    }

    /**
     * Exposed to page JavaScript as formIdentifier; WebView calls didLoadForm on a background
     * thread, which is why onFormIdentified posts its dialog with runOnUiThread.
     */
    protected class FormIdentifierBridge {

        public FormIdentifierBridge() {}

        @JavascriptInterface
        public void didLoadForm(String formId) {
            onFormIdentified(formId);
        }

    }

    public class FenmezoWebViewClient extends WebViewClient {

        /**
         * Asks the page for its form id after every finished load, including pages reached by
         * navigating inside the WebView.
         */
        public void onPageFinished(WebView webView, String url) {
            runOnUiThread(new DidLoadFormRunnable(this, webView));
        }

        /**
         * Shows the WebView's error description in the one-time error dialog.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(description);
        }

        /**
         * Shows the SSL error with its URL and details, and always cancels the load instead of
         * proceeding.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String message = getString(R.string.fenmezo_dialog_ssl_error) + " " + error.getUrl() + "\n\n" + error;
            showErrorDialog(message);
            handler.cancel();
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // fenmezo: URLs are commands from the page, never navigations; every branch returns
            // true so the WebView does not try to load them.
            if ("fenmezo".equals(scheme)) {
                if (matchesFenmezoAction(uri, "cancel")) {
                    // cancel and done both finish the activity, with RESULT_CANCELED and RESULT_OK;
                    // an optional message query parameter becomes a toast.
                    setResult(RESULT_CANCELED);
                    showToastForQuery(uri);
                    finish();
                    return true;
                } else if (matchesFenmezoAction(uri, "forbidden")) {
                    showErrorDialog(getString(R.string.fenmezo_dialog_message_forbidden));
                    return true;
                } else if (matchesFenmezoAction(uri, "done")) {
                    setResult(RESULT_OK);
                    showToastForQuery(uri);
                    finish();
                    return true;
                } else {
                    new StringBuilder("Unhandled fenmezo URL: ").append(url).toString();
                    // The message ends with the scheme-specific part, e.g. "foo?x=1" for
                    // fenmezo:foo?x=1.
                    String message_text = getString(R.string.fenmezo_dialog_message_unhandled) + uri.getSchemeSpecificPart();
                    showErrorDialog(message_text);
                    return true;
                }
            } else if (!"ext-http".equals(scheme) && !"ext-https".equals(scheme)) {
                if ("mailto".equals(scheme)) {
                    try {
                        // ACTION_SENDTO with the mailto URI goes to an email app; with none
                        // installed, a toast is shown and the page stays.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(FenmezoWebActivity.this, R.string.no_external_email_client_message, Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                try {
                    // strip the "ext-" prefix to get the real http(s) URL
                    Uri webUri = Uri.parse(url.substring(4));
                    Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(FenmezoWebActivity.this, R.string.no_external_browser_message, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
    }

    /**
     * Set by the first error and cleared only when its dialog could not be shown, so only the first
     * error in this activity's lifetime is shown.
     */
    public boolean errorShown = false;
    public WebView webView;

    /**
     * Shows the first message= parameter of the query as a short toast, URL-decoded as UTF-8: for
     * ?a=1&message=Saved%21 the toast reads "Saved!", and plus signs become spaces. A missing
     * query or no message parameter shows nothing.
     */
    public void showToastForQuery(Uri uri) {
        String query = uri.getQuery();
        new StringBuilder("makeToastTextForQuery : ").append(query).toString();
        String toast = null;
        if(query != null) {
            String[] pairs = query.split("&");
            int i = 0;
            while (true) {
                if (i >= pairs.length) {
                    break;
                } else {
                    String pair = pairs[i];
                    String kvPairLog = "kvpair: " + pair;
                    if (!pair.startsWith("message=")) {
                        ++i;
                    } else {
                        try {
                            String s = pair.substring("message=".length());
                            toast = URLDecoder.decode(s, "utf-8");
                            break;
                        } catch (UnsupportedEncodingException e) {
                            new StringBuilder("Invalid utf-8 in activation code label ").append(pair).toString();
                            break;
                        }
                    }
                }
            }
        }
        if (toast != null) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * String resource used as the title of every error dialog.
     */
    public abstract int getTitleResId();

    public WebViewClient createWebViewClient() {
        return new FenmezoWebViewClient();
    }

    /**
     * Called from onCreate only when there is no saved state; a recreated activity restores the
     * WebView from the bundle instead.
     */
    public abstract void startForm();

    public void postUrl(String url, byte[] data) {
        webView.postUrl(url, data);
    }

    /**
     * Matches the scheme-specific part exactly or followed by a query: action "done" matches
     * fenmezo:done and fenmezo:done?message=Hi but not fenmezo:doneX.
     */
    public boolean matchesFenmezoAction(Uri uri, String action) {
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        boolean exact = schemeSpecificPart.equals(action);
        boolean prefixed = schemeSpecificPart.startsWith(action + "?");
        if (exact || prefixed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides whether the form id reported by the page is one this activity expects; false leads
     * to the form identification error.
     */
    public abstract boolean isValidForm(String formId);

    /**
     * Joins a relative form URL to the API endpoint with a trailing "/mobapi/" removed:
     * "base/mobapi/" and "/forms/a" give "base/forms/a". An endpoint without that suffix is used
     * unchanged.
     */
    public String buildFormUrl(String formRelUrl) {
        String endpoint = ReaderUtils.getMobapiEndpoint(this);
        if (endpoint.endsWith("/mobapi/")) {
            endpoint = endpoint.substring(0, endpoint.length() - "/mobapi/".length());
        }
        return endpoint + formRelUrl;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Called on the bridge's background thread; the error is posted to the UI thread, and a valid
     * id does nothing.
     */
    public void onFormIdentified(String formId) {
        if (!isValidForm(formId)) {
            runOnUiThread(new FormErrorRunnable(this));
        }
    }

    public void showErrorDialog(String message) {
        if (errorShown) {
            return;
        }

        errorShown = true;
        // The page is blanked first, so the failed page is not left visible under the dialog.
        runOnUiThread(new BlankViewRunnable(this));
        FragmentManager fragmentManager = getSupportFragmentManager();
        String title = getString(getTitleResId());
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);

        // Showing a dialog after the activity has saved its state throws IllegalStateException; in
        // that case the dialog is not shown and a later error may show its own.
        try {
            dialog.show(fragmentManager, "kodiakerrordialog");
        } catch (IllegalStateException e) {
            errorShown = false;
            String log = "failed to show FenmezoErrorDialogFragment (Activity has probably gone away):\n" + title + "\n" + message;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setLogo(R.drawable.icon_velteza_text);
        // The layout must contain a WebView with the id fenmezo_webview.
        setContentView(R.layout.fenmezo_activity);
        webView = findViewById(R.id.fenmezo_webview);
        // The name formIdentifier must match the object the page script calls in
        // DidLoadFormRunnable.
        webView.addJavascriptInterface(new FormIdentifierBridge(), "formIdentifier");
        webView.setWebViewClient(createWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Only below KitKat is password saving switched off explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setSavePassword(false);
        }
        // A fresh start loads the form; a recreated activity restores the WebView's page and
        // history from the saved bundle.
        if (bundle == null) {
            startForm();
        } else {
            webView.restoreState(bundle);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.fenmezo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is detached by replacing the content view before its children are removed
        // and it is destroyed.
        if (webView != null) {
            setContentView(new View(this));
            webView.removeAllViews();
            webView.destroy();
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The close menu item cancels the activity like fenmezo:cancel, but without a toast.
        if (menuItem.getItemId() == R.id.fenmezo_close) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the WebView's state into the same bundle that onCreate restores from.
        webView.saveState(bundle);
    }
}
