/*
 * Adds an email field and register and forgot-password buttons to the shared login form, validates
 * input and hands the credentials to the host. attemptLogin checks both fields, picks the service
 * endpoint from the email address, hides the keyboard and calls the host's onCredentialsEntered.
 * The register and forgot buttons disable the controls and start activities for a result.
 * onActivityResult then either passes a registration token to the host or re-enables the controls.
 * Either hand-off happens only when the host implements LoginFragmentListener.
 */
package app.login.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.account.purchase.LoginCredentials;
import app.account.purchase.ReaderUtils;

import uk.co.dalnotra.reader.ui.fenmezo.ForgotPasswordActivity;
import uk.co.dalnotra.reader.ui.fenmezo.RegisterActivity;
import uk.velteza.wps.R;

public class XpLoginFragment extends BaseLoginFragment {
    public EditText emailField;
    public Button registerButton;
    public Button forgotButton;

    /**
     * Implemented by the host activity; each call through it is guarded by an instanceof check, so
     * a host without it receives nothing.
     */
    public interface LoginFragmentListener {
        void onCredentialsEntered(LoginCredentials credentials);
        void onTokenReceived(String token, String userIdentifier, String action);
    }

    public static void openRegistration(XpLoginFragment fragment) {
        // The controls stay disabled until onActivityResult, which re-enables them unless a
        // registration token reaches the host.
        fragment.setControlsEnabled(false);
        Activity activity = fragment.getActivity();
        if (activity != null) {
            // Passes null for the endpoint, as attemptLogin does for non-preview addresses.
            ReaderUtils.setMobapiEndpoint(activity, null);
            Intent i = new Intent(activity.getApplicationContext(), RegisterActivity.class);
            // Request code 201 is what onActivityResult treats as the registration result.
            fragment.startActivityForResult(i, 201);
        }
    }

    public static void openForgotPassword(XpLoginFragment fragment) {
        fragment.setControlsEnabled(false);
        Activity activity = fragment.getActivity();
        if (activity != null) {
            ReaderUtils.setMobapiEndpoint(activity, null);
            Intent i = new Intent(activity.getApplicationContext(), ForgotPasswordActivity.class);
            // onActivityResult has no branch for 202, so any return from this screen just
            // re-enables the controls.
            fragment.startActivityForResult(i, 202);
        }
    }

    @Override
    public void attemptLogin() {
        Activity activity = getActivity();
        // Errors from the previous attempt are cleared first, so only this attempt's problems are
        // shown.
        emailField.setError(null);
        passwordField.setError(null);

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(activity.getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }
        else if (password.length() < 2) {
            passwordField.setError(activity.getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // The email check runs last, so when both fields fail, focusView ends as emailField and
        // focus goes to the email field.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(activity.getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }

        // String.matches must match the whole string, so the address has to end exactly with the
        // preview suffix; anything after the suffix fails the test.
        boolean isPreviewAccount = email.matches(".*@preview\\.example");
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // Preview addresses get the preview endpoint, and every other address gets null, the
            // same value the register and forgot paths pass.
            ReaderUtils.setMobapiEndpoint(activity, isPreviewAccount ? "https://preview.example/sp/mobapi/" : null);
            LoginCredentials credentials = new LoginCredentials();
            credentials.email = email;
            credentials.password = password;

            // Make sure the input method isn't blocking the view.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only the focused field's window token is used to hide the keyboard; if neither field
            // has focus, nothing is hidden.
            if (emailField.hasFocus()) {
                inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            }
            if (passwordField.hasFocus()) {
                inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            }

            Activity host = getActivity();
            if (host instanceof LoginFragmentListener) {
                ((LoginFragmentListener)host).onCredentialsEntered(credentials);
            }
        }
    }

    /**
     * This repeats the base layout setup instead of calling super, so changes to
     * BaseLoginFragment.onCreateView must be copied here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_ui_xp_fragment, container, false);

        passwordField = rootView.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new PasswordActionListener(this));

        signInButton = rootView.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new SignInClickListener(this));

        privacyButton = rootView.findViewById(R.id.privacy_button);
        if (getResources().getBoolean(R.bool.show_login_privacy_policy_link)) {
            privacyButton.setVisibility(View.VISIBLE);
            privacyButton.setOnClickListener(new PrivacyClickListener(this));
        }

        final LinearLayout footerLayout = rootView.findViewById(R.id.login_footer_links);
        final View frameView = rootView.findViewById(R.id.login_fragment_frame);
        footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FooterLayoutListener(this, footerLayout, frameView));

        registerButton = rootView.findViewById(R.id.register_button);
        // Registration is offered unless hide_self_registration is true; a button left hidden
        // keeps its layout visibility and gets no listener.
        if (!getResources().getBoolean(R.bool.hide_self_registration)) {
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(new RegisterClickListener(this));
        }

        emailField = rootView.findViewById(R.id.email);
        // When advertise_xp_user_names is true, the email hint switches to the wording that
        // mentions user names.
        emailField.setHint(getResources().getBoolean(R.bool.advertise_xp_user_names) ? R.string.prompt_xp_login_name_with_user_names : R.string.prompt_xp_login_name);

        forgotButton = rootView.findViewById(R.id.forgot_button);
        if (getResources().getBoolean(R.bool.allow_password_reset)) {
            forgotButton.setVisibility(View.VISIBLE);
            forgotButton.setOnClickListener(new ForgotClickListener(this));
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        boolean tokenHandedOver = false;

        // Only a successful registration that returns data is read; cancelled results, request
        // code 202 and missing data all fall through with tokenHandedOver false.
        if (requestCode == 201 && resultCode == Activity.RESULT_OK && data != null) { // i.e. registration
            String token = data.getStringExtra("uk.co.dalnotra.reader.token");
            String userIdentifier = data.getStringExtra("uk.co.dalnotra.reader.user_identifier");
            String tokenAction = data.getStringExtra("uk.co.dalnotra.reader.action");
            // The token and user identifier are required; the action extra may be null and is
            // passed on as it is.
            if (token != null && userIdentifier != null && activity instanceof LoginFragmentListener) {
                ((LoginFragmentListener)activity).onTokenReceived(token, userIdentifier, tokenAction);
                tokenHandedOver = true;
            }
        }

        // Re-enable the controls unless a token was handed over.
        setControlsEnabled(!tokenHandedOver);
    }

    /**
     * All six widgets must already be bound, so this must not be called before onCreateView(LayoutInflater,
     * ...) has run.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);

        signInButton.setEnabled(enabled);
        registerButton.setEnabled(enabled);
        forgotButton.setEnabled(enabled);
        privacyButton.setEnabled(enabled);
    }
}
