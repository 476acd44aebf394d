/*
 * Forwards a tap on the privacy button to BaseLoginFragment.openPrivacyPolicy with the fragment
 * given at construction.
 */
package app.login.ui;

import android.view.View;

public class PrivacyClickListener implements View.OnClickListener {
    public final BaseLoginFragment fragment;

    public PrivacyClickListener(BaseLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        BaseLoginFragment.openPrivacyPolicy(fragment);
    }
}
