/*
 * Sends a sign-in tap to the fragment's attemptLogin, the same entry point the password action key
 * uses.
 */
package app.login.ui;

import android.view.View;

public class SignInClickListener implements View.OnClickListener {
    public final BaseLoginFragment fragment;

    public SignInClickListener(BaseLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.attemptLogin();
    }
}
