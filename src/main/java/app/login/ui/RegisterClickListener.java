/*
 * Forwards a tap on the register button to XpLoginFragment.openRegistration with the fragment
 * given at construction.
 */
package app.login.ui;

import android.view.View;

public class RegisterClickListener implements View.OnClickListener {
    public final XpLoginFragment fragment;


    public RegisterClickListener(XpLoginFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View view) {
        XpLoginFragment.openRegistration(fragment);
    }
}
