package uk.co.dalnotra.reader.ui.fenmezo;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.fenmezo.web.FenmezoWebActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.velteza.wps.R;

/**
 * Shows the server's registration form. When the form is done, the new account's token, user
 * identifier and optional action are taken from the query of the fenmezo:done URL and handed back
 * as the result.
 */
public class RegisterActivity extends FenmezoWebActivity {

    public class RegisterWebViewClient extends FenmezoWebViewClient {

        /**
         * Only a fenmezo: URL with the done action is handled here; everything else goes to the
         * base client.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if ("fenmezo".equals(uri.getScheme()) && matchesFenmezoAction(uri, "done")) {
                Intent data = new Intent();
                // A value missing from the query comes through as a null extra.
                data.putExtra("uk.co.dalnotra.reader.token", getQueryValue(uri, "token"));
                data.putExtra("uk.co.dalnotra.reader.user_identifier", getQueryValue(uri, "user_identifier"));
                data.putExtra("uk.co.dalnotra.reader.action", getQueryValue(uri, "action"));
                // The result is set before finish so the caller receives the data.
                setResult(RESULT_OK, data);
                showToastForQuery(uri);
                finish();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * The URL-decoded value of the first "name=" pair of the query, or null when there is none.
     */
    public static String getQueryValue(Uri uri, String name) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        // Names are matched against the raw encoded text and the first match wins. For example,
        // "a=1&token=x%20y" gives "x y" for token.
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    // URLDecoder also turns "+" into a space.
                    return URLDecoder.decode(pair.substring(name.length() + 1), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // Java always supports UTF-8, so this branch is not reached.
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public int getTitleResId() {
        return R.string.register_title;
    }

    @Override
    public WebViewClient createWebViewClient() {
        return new RegisterWebViewClient();
    }

    @Override
    public void startForm() {
        loadUrl(buildFormUrl("/register/"));
    }

    @Override
    public boolean isValidForm(String formId) {
        return "register".equals(formId);
    }
}
