/*
 * Forwards a tap on the forgot-password button to XpLoginFragment.openForgotPassword with the
 * fragment given at construction.
 */
package app.login.ui;

import android.view.View;

public class ForgotClickListener implements View.OnClickListener {
    public final XpLoginFragment fragment;


    public ForgotClickListener(XpLoginFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View view) {
        XpLoginFragment.openForgotPassword(fragment);
    }
}
