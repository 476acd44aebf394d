package uk.co.dalnotra.reader.ui.fenmezo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.account.purchase.ReaderUtils;
import app.fenmezo.web.FenmezoWebActivity;

import uk.velteza.wps.R;

/**
 * A web form for a signed-in user: the form's page is posted the auth token (and a code, when one
 * is given).
 */
public class AuthenticatedFenmezoActivity extends FenmezoWebActivity {

    public static enum FenmezoForm {
        ACTIVATION_CODE("/activation-code/", "activation-code", R.string.fenmezo_title_activation_code);

        /**
         * Appended to the server address without its "/mobapi/" (see buildFormUrl).
         */
        public final String relativeUrl;
        /**
         * The window.mobileFormId the form's page reports.
         */
        public final String mobileFormId;
        public final int titleResId;

        private FenmezoForm(String relativeUrl, String mobileFormId, int titleResId) {
            this.relativeUrl = relativeUrl;
            this.mobileFormId = mobileFormId;
            this.titleResId = titleResId;
        }
    }

    public static final String EXTRA_FORM = "uk.co.dalnotra.reader.fenmezo_form";
    public static final String EXTRA_CODE = "uk.co.dalnotra.reader.fenmezo_code";

    public FenmezoForm form;
    public String code;

    public static Intent createIntent(Context context, FenmezoForm form, String code) {
        Intent intent = new Intent(context, AuthenticatedFenmezoActivity.class);
        // The enum goes in as a Serializable and onCreate reads it back with getSerializableExtra.
        intent.putExtra(EXTRA_FORM, form);
        intent.putExtra(EXTRA_CODE, code);
        return intent;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Read before super.onCreate, which starts the form.
        form = (FenmezoForm) getIntent().getSerializableExtra(EXTRA_FORM);
        code = getIntent().getStringExtra(EXTRA_CODE);
        super.onCreate(bundle);
    }

    @Override
    public int getTitleResId() {
        // Requires the intent to carry EXTRA_FORM, as createIntent does, since form is set from it
        // in onCreate.
        return form.titleResId;
    }

    @Override
    public void startForm() {
        // The body is form-encoded, e.g. token=abc&code=XYZ, with values percent-encoded by
        // Uri.Builder. A null code is left out entirely.
        Uri.Builder body = new Uri.Builder().appendQueryParameter("token", ReaderUtils.getAuthToken(this));
        if (code != null) {
            body.appendQueryParameter("code", code);
        }
        // The token travels in the POST body, not in the URL. The encoded query is plain ASCII, so
        // getBytes needs no charset.
        postUrl(buildFormUrl(form.relativeUrl), body.build().getEncodedQuery().getBytes());
    }

    @Override
    public boolean isValidForm(String formId) {
        // Only a page reporting this form's mobileFormId counts as valid; ACTIVATION_CODE expects
        // "activation-code".
        return form.mobileFormId.equals(formId);
    }
}
