/*
 * Builds the shared login form: onCreateView inflates the layout, binds the password field and the
 * sign-in and privacy buttons, and wires listeners that call back into this fragment, so the
 * password action key and the sign-in tap both end in attemptLogin. The widget fields stay null
 * until onCreateView runs.
 */
package app.login.ui;

import androidx.fragment.app.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import uk.velteza.wps.R;

public abstract class BaseLoginFragment extends Fragment {
    public EditText passwordField;
    public Button signInButton;
    public Button privacyButton;

    /**
     * Static so PrivacyClickListener can call it; the URL comes from a string resource and goes
     * out as an ACTION_VIEW intent.
     */
    public static void openPrivacyPolicy(BaseLoginFragment fragment) {
        String url = fragment.getResources().getString(R.string.privacy_policy_url);
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fragment.startActivity(intent);
        }
    }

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
        // The footer listener detaches after its first layout pass and stacks the links vertically
        // when the footer is wider than the frame.
        footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FooterLayoutListener(this, footerLayout, frameView));

        return rootView;
    }

    public abstract void setControlsEnabled(boolean enabled);
    public abstract void attemptLogin();
}
