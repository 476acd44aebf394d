package app.reader.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.account.purchase.ReaderUtils;
import app.storage.BookStorage;
import app.storage.MimeTypes;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.velteza.wps.R;

/**
 * Web client class that loads the stylesheet assets used by the publication and launches
 * external applications when encountering custom link schemes.
 */
public class BearWebViewClient extends WebViewClient
{
    // Store a reference to the BearWebView that this is associated with.
    public final BearWebView webView;

    // The URL to load the grade css from.
    public final String gradeCssUrl;

    // The URL for which the bundled Polar script is served.
    public final String polarScriptUrl;

    public BearWebViewClient(BearWebView view, String scriptUrl, String polarScriptUrl)
    {
        super();
        this.webView = view;
        this.gradeCssUrl = scriptUrl;
        this.polarScriptUrl = polarScriptUrl;
    }

    /**
     * Fetches the CSS styles from a local file and passes a stream to the WebKit engine to load.
     *
     * @param webView Reference to the web view
     * @param url URL of the asset requested
     *
     * @return Prepared response for the web view.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
    {
        // The URL is matched exactly, with no query or fragment allowed. Any other URL falls
        // through to the next branch or to null, which lets the web view load it normally.
        if (url.equals(gradeCssUrl)) {
            InputStream stream;
            BookStorage storage =
                    ReaderUtils.getPublicationHost(this.webView.getContext()).getPublicationContext();
            int gradeOffset =
                    ReaderUtils.getGradeOffset(storage.context);

            // A missing stylesheet for this offset yields an empty CSS body rather than a failed
            // load, so the page still renders, just without grade styling.
            try {
                // The offset is part of the asset name, e.g. an offset of -2 reads
                // assets/grade_offset-2.css.
                stream = storage.openStream(
                        "assets/grade_offset" + gradeOffset + ".css");
                stream = new BufferedInputStream(stream);
            } catch (IOException e1) {
                byte[] b = new byte[0];
                stream = new ByteArrayInputStream(b);
            }

            WebResourceResponse response =
                    new WebResourceResponse("text/css", "utf-8", stream);
            return response;
        } else if (url.equals(polarScriptUrl)) {
            // Serve the Polar script from the bundled assets.
            InputStream stream;
            try {
                // This reads from the app's bundled assets, not from book storage.
                stream = this.webView.getContext().getAssets().open("js/polar.js");
            } catch (IOException e1) {
                byte[] b = new byte[0];
                stream = new ByteArrayInputStream(b);
            }
            WebResourceResponse response = new WebResourceResponse("text/javascript", "utf-8", stream);
            return response;
        } else {
            return null;
        }
    }

    /**
     * Determines if another application needs to be launched based on the
     * custom scheme of a link.
     *
     * @param view    Instance of the WebView
     * @param url     URL to be tested
     *
     * @return boolean true if the link was handled here
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Uri uri = Uri.parse(url);

        Intent intent;
        String scheme = uri.getScheme();
        boolean useCustomTab = false;

        // switch on a String throws NullPointerException when the URL has no scheme, so relative
        // URLs must not reach this method.
        switch (scheme) {
        case "bear":
            String bearSpecific = uri.getSchemeSpecificPart();
            bearSpecific = bearSpecific.substring(2);

            if (BearWebView.getLinkListener(this.webView) != null) {
                BearWebView.getLinkListener(this.webView).onLinkFollowed(bearSpecific);
            }

            return true;
        case "ctab-http":
        case "ctab-https":
            // Open this URL in a Custom Tab.
            uri = Uri.parse(url.substring(5));
            useCustomTab = true;
        case "https":
        case "http":
            try {
                if (useCustomTab) {
                    // Open this URL in a Custom Tab.
                    intent = new Intent(Intent.ACTION_VIEW);
                    Bundle extras = new Bundle();
                    // The session extra must be present, even when it is null, for the intent to
                    // be treated as a Custom Tab request.
                    extras.putBinder(
                            "android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(extras);

                    intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
                                    ContextCompat.getColor(this.webView.getContext(), R.color.custom_toolbar));
                    intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);

                    intent.setData(uri);
                    ContextCompat.startActivity(this.webView.getContext(), intent, null);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    this.webView.getContext().startActivity(intent);
                }
            } catch (ActivityNotFoundException ex) {
                new StringBuilder("Can't launch external browser for url ").append(url).toString();
            }
            // The link is consumed even if no browser could be launched, so the web view never
            // navigates to it itself.
            return true;
        case "mailto":
            try {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                this.webView.getContext().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                new StringBuilder("Can't launch email client for url ").append(url).toString();
                Toast.makeText(this.webView.getContext(),
                        R.string.no_external_email_client_message,
                        Toast.LENGTH_LONG).show();
            }

            return true;
        case "bearfile":
            // Launch an external viewer for a local file of the publication.
            intent = new Intent(Intent.ACTION_VIEW);

            String schemeSpecificPart = uri.getSchemeSpecificPart();
            String path = schemeSpecificPart.substring(2); // scheme specific part starts "//"
            String authority = this.webView.getContext().getString(R.string.file_provider_authority);

            BookStorage fileManager = ReaderUtils.getPublicationHost(this.webView.getContext()).getPublicationContext();
            File file = fileManager.getFile(path);

            Uri uri2 = FileProvider.getUriForFile(this.webView.getContext(), authority, file);
            String uriStr2 = uri2.toString();

            int dot = path.lastIndexOf(".");
            int slash = path.lastIndexOf("/");

            // An extension is used only when the dot is inside the last name and not its final
            // character, so "a/.b", "a.b/c" and "a." get no MIME type.
            if ((dot > (slash + 1)) && (dot < (path.length() - 1))) {
                String extension = path.substring(dot + 1);
                String mimeType = MimeTypes.getMimeType(extension);

                if (mimeType != null) {
                    String message = "Loading file from " + uriStr2 + " with extension "
                            + extension + " and mimetype " + mimeType;
                    intent.setDataAndType(uri2, mimeType);
                } else {
                    String message = "Loading file from " + uriStr2 + " with extension "
                            + extension;
                    intent.setData(uri2);
                }
            } else {
                new StringBuilder("Loading file from ").append(uriStr2).toString();
                intent.setData(uri2);
            }

            // The grant lets the external viewer read the content URI without needing storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                this.webView.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                new StringBuilder("Can't launch external viewer for url ").append(path).toString();
                Toast.makeText(this.webView.getContext(), R.string.no_external_reader_message, Toast.LENGTH_LONG).show();
            }
            return true;
        default:
            // Returning false lets the web view load any scheme that is not listed above.
            BearWebView.defaultHelper.shouldOverrideUrlLoading(view, uri);
            return false;
        }
    }
}
