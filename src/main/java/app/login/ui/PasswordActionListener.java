/*
 * Lets the keyboard action key on the password field submit the form through the fragment's
 * attemptLogin.
 */
package app.login.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import uk.velteza.wps.R;

public class PasswordActionListener implements TextView.OnEditorActionListener {
    public final BaseLoginFragment fragment;


    public PasswordActionListener(BaseLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Accepts the layout's login id, IME_NULL (an Enter key press) or Done and consumes it;
        // other actions return false for default handling.
        if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
            fragment.attemptLogin();
            return true;
        }
        return false;
    }
}
