package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stands in for the outside in-app billing helper's connection to the store's billing service.
 * This device has no store: setup succeeds only when a test has made one available with
 * IabHelper.setTestStore (and made the billing intent resolve); otherwise it answers response 3.
 */
public class BillingServiceConnection implements ServiceConnection {
    public final IabHelper helper;
    public final IabHelper.OnSetupFinishedListener listener;

    public BillingServiceConnection(IabHelper helper, IabHelper.OnSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (helper.disposed) {
            return;
        }
        helper.connected = true;
        if (IabHelper.testStore == null) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            return;
        }
        helper.setupDone = true;
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.connected = false;
    }
}
