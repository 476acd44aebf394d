/*
 * Retained fragment that owns the Google Play billing helper for the publication list. onCreate
 * builds the IabHelper and binds the billing service, with SetupListener receiving the result.
 * checkAvailablePublications queries the inventory for the stored purchase ids through
 * InventoryListener. registerPurchase runs a RegisterPurchaseTask whose outcome goes to
 * RegistrationListener. onDestroy disposes of the helper and nulls it, and the listeners check for
 * that null before acting. The static ...For methods and getters give those listener classes
 * access to the fragment.
 */
package app.fenmezo.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.account.purchase.RegisterPurchaseTask;
import app.account.purchase.ReaderUtils;
import app.billing.BillingServiceConnection;
import app.billing.IabHelper;
import app.billing.IabResult;
import app.billing.Purchase;
import app.data.sync.PublicationTable;
import app.reader.ui.MessageDialogFragment;

import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;

public class PublicationListFragment extends androidx.fragment.app.Fragment
{
    public IabHelper iabHelper;
    /**
     * These two flags record a check that hit an uninitialised helper, so SetupListener can rerun
     * it once setup succeeds.
     */
    public boolean setupFailed = false;
    public boolean checkPending = false;
    public IabHelper.OnConsumeMultiFinishedListener consumeListener = new ConsumeFinishedListener(this);
    /**
     * Not used by checkAvailablePublications, which creates a fresh InventoryListener for each
     * query.
     */
    public IabHelper.QueryInventoryFinishedListener inventoryListener = new ConsumeInventoryListener(this);

    public final void showErrorResource(int msgId, String errBody)
    {
        // The title resource is resolved through the application instance rather than the
        // fragment's own context.
        String title = BearApplication.instance.getString(msgId);
        MessageDialogFragment.show(this, title, errBody);
    }

    public final void showError(String msg, String errBody)
    {
        MessageDialogFragment.show(this, msg, errBody);
    }

    public final void showToast(String msg)
    {
        // The toast uses the application instance, so it does not need the fragment's context.
        Toast.makeText(BearApplication.instance, msg, Toast.LENGTH_LONG).show();
    }

    public final void registerPurchase(String pubCode, Purchase purchase, boolean show)
    {
        String message = "submitting register-android-purchase task for " + pubCode;
        RegistrationListener listener = new RegistrationListener(this, pubCode, show);
        RegisterPurchaseTask task = new RegisterPurchaseTask(purchase, listener);
        // Runs on the shared background executor. The show flag decides whether
        // RegistrationListener opens an error dialog.
        task.executeOnExecutor(ReaderUtils.getBackgroundExecutor());
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // The instance is kept across configuration changes, so the helper and its service binding
        // are not rebuilt, for example on rotation.
        setRetainInstance(true);

        iabHelper = new IabHelper(BearApplication.instance);
        IabHelper helper = iabHelper;
        SetupListener setupListener = new SetupListener(this);
        helper.checkNotDisposed();
        // Setup is done inline against the helper's fields. A helper already set up makes this
        // throw IllegalStateException.
        if (helper.setupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        if (helper.debugLog) {
            String tag = helper.debugTag;
        }
        // The connection is given both the helper and setupListener.
        helper.serviceConnection = new BillingServiceConnection(helper, setupListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The service is bound only when some service answers the intent. Otherwise setup fails at
        // once with response 3, which SetupListener turns into the billing-unavailable message.
        if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void checkAvailablePublications(boolean purchase)
    {
        // Returns quietly once onDestroy has nulled the helper.
        if (iabHelper == null)
            return;
        List<String> purchaseIds = PublicationTable.getPurchaseIds();
        String message = "checkAvailablePublications will query for " + purchaseIds;
        try {
            // The purchase flag reaches InventoryListener as refresh.
            iabHelper.queryInventoryAsync(true, purchaseIds, new InventoryListener(this, purchase));
        } catch (IabHelper.AsyncInProgressException e) {
        } catch (IabHelper.NotInitialisedException e) {
            // The helper is not initialised yet, so the check is recorded for SetupListener.
            // checkPending is OR-ed, so a call with true followed by one with false leaves it
            // true.
            setupFailed = true;
            checkPending |= purchase;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The helper is nulled after disposal so callbacks that arrive later see null and return.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    public static void showErrorResourceFor(PublicationListFragment fragment, int resId, String errBody)
    {
        fragment.showErrorResource(resId, errBody);
    }

    public static void showToastFor(PublicationListFragment fragment, String text)
    {
        fragment.showToast(text);
    }

    public static void registerPurchaseFor(PublicationListFragment fragment, String pubCode, Purchase purchase, boolean show)
    {
        fragment.registerPurchase(pubCode, purchase, show);
    }

    public static void showErrorFor(PublicationListFragment fragment, String msg, String errBody)
    {
        fragment.showError(msg, errBody);
    }

    public static boolean isSetupFailed(PublicationListFragment fragment)
    {
        return fragment.setupFailed;
    }

    public static boolean isCheckPending(PublicationListFragment fragment)
    {
        return fragment.checkPending;
    }

    public static IabHelper getIabHelper(PublicationListFragment fragment)
    {
        return fragment.iabHelper;
    }

    public static IabHelper.OnConsumeMultiFinishedListener getConsumeListener(PublicationListFragment fragment)
    {
        return fragment.consumeListener;
    }
}
