/*
 * Gives the web-form base class the reset form's title, its page address and the form id it
 * accepts.
 */
package uk.co.dalnotra.reader.ui.fenmezo;

import app.fenmezo.web.FenmezoWebActivity;

import uk.velteza.wps.R;

/**
 * Shows the server's password reset form.
 */
public class ForgotPasswordActivity extends FenmezoWebActivity {

    @Override
    public int getTitleResId() {
        return R.string.forgot_password_title;
    }

    @Override
    public void startForm() {
        loadUrl(buildFormUrl("/forgot-password/"));
    }

    @Override
    public boolean isValidForm(String formId) {
        // A null formId gives false rather than throwing.
        return "forgot-password".equals(formId);
    }
}
