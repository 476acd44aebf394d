/*
 * Sends the user to the login screen on each resume when the refreshed login check fails.
 */
package app.manifest;

import app.account.purchase.ReaderUtils;

public abstract class BaseReaderActivity extends BaseActivity {

    @Override
    public void onResume() {
        super.onResume();
        if (!ReaderUtils.refreshAndCheckLogin(this)) {
            ReaderUtils.redirectToLogin(this);
        }
    }
}
