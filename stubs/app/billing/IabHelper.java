package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the outside in-app billing helper (IabHelper). There is no store on this device:
 * its billing service does not resolve, so setup answers unpaid (IabResult 3), setupDone stays
 * false and every query throws NotInitialisedException; no price or purchase is ever reported.
 * Only a test may make a store available, with setTestStore; nothing in the app calls it.
 */
public class IabHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onInventoryQueried(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public static class NotInitialisedException extends Exception {
        public NotInitialisedException(String message) {
            super(message);
        }
    }

    /**
     * The store a test made available (prices and owned purchases by SKU); null: no store.
     */
    static Inventory testStore = null;

    /**
     * Test hook only: makes a store available that knows the given prices (SKU to price) and owns
     * the given purchases; null prices take the store away again. A test also makes the billing
     * service intent resolve, so that setup binds.
     */
    public static void setTestStore(Map<String, String> prices, List<Purchase> purchases) {
        if (prices == null) {
            testStore = null;
            return;
        }
        Inventory store = new Inventory();
        for (Map.Entry<String, String> price : prices.entrySet()) {
            store.skuDetailsMap.put(price.getKey(), new SkuDetails(price.getValue()));
        }
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                store.purchaseMap.put(purchase.sku, purchase);
            }
        }
        testStore = store;
    }

    public Context context;
    public ServiceConnection serviceConnection;
    public boolean setupDone = false;
    public boolean connected = false;
    public boolean disposed = false;
    public boolean asyncInProgress = false;
    public boolean debugLog = false;
    public String debugTag = "IabHelper";
    public int purchaseRequestCode;
    public OnPurchaseFinishedListener purchaseListener;
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Takes no public key, unlike the library's IabHelper, so no purchase signature is ever
     * verified.
     */
    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void dispose() {
        setupDone = false;
        if (serviceConnection != null && connected) {
            context.unbindService(serviceConnection);
        }
        connected = false;
        disposed = true;
        serviceConnection = null;
        purchaseListener = null;
    }

    public void checkReady(String operation) throws AsyncInProgressException, NotInitialisedException {
        checkNotDisposed();
        if (!setupDone) {
            throw new NotInitialisedException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (asyncInProgress) {
            throw new AsyncInProgressException("Can't start async operation (" + operation + ") because another async operation is in progress.");
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
            throws AsyncInProgressException, NotInitialisedException {
        checkReady("queryInventory");
        asyncInProgress = true;
        final Inventory inventory = new Inventory();
        inventory.purchaseMap.putAll(testStore.purchaseMap);
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                SkuDetails details = testStore.skuDetailsMap.get(sku);
                if (details != null) {
                    inventory.skuDetailsMap.put(sku, details);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                if (!disposed) {
                    listener.onInventoryQueried(new IabResult(0, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * The listener is never called, unlike the library's consumeAsync, which reports the
     * consumption to it.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws AsyncInProgressException, NotInitialisedException {
        checkReady("consume");
        for (Purchase purchase : purchases) {
            testStore.purchaseMap.remove(purchase.sku);
        }
    }

    /**
     * The store's purchase screen would now be shown; the purchase ends when its result reaches
     * handleActivityResult with the request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener)
            throws AsyncInProgressException, NotInitialisedException {
        checkReady("launchPurchaseFlow");
        if (!testStore.skuDetailsMap.containsKey(sku)) {
            listener.onPurchaseFinished(new IabResult(4, "Unable to buy item"), null);
            return;
        }
        asyncInProgress = true;
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
    }

    /**
     * Reads the store's answer: RESULT_OK with "INAPP_PURCHASE_DATA" (the purchase JSON) and
     * "INAPP_DATA_SIGNATURE" reports the purchase; anything else reports a failure.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        asyncInProgress = false;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Every result that is not OK reports -1005. The library reports -1005 only for
        // RESULT_CANCELED and -1006 for other codes.
        if (resultCode != Activity.RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        } else if (purchaseData == null) {
            listener.onPurchaseFinished(new IabResult(-1002, "IAB returned null purchaseData or dataSignature"), null);
        } else {
            try {
                // The signature is stored unchecked. The library verifies it and answers -1003
                // when it does not match.
                Purchase purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                testStore.purchaseMap.put(purchase.sku, purchase);
                listener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }
}
