/*
 * Handles the end of the Google Play purchase flow for one publication code. On success it marks
 * the stored record as registering (status 14) and starts registration with errors shown. A failed
 * purchase, or a helper already disposed of, ends the callback without changing anything.
 */
package app.fenmezo.download;

import app.billing.IabHelper;
import app.billing.IabResult;
import app.billing.Purchase;
import app.data.sync.PublicationTable;

public class PurchaseFinishedListener implements IabHelper.OnPurchaseFinishedListener
{
    public final PublicationListFragment fragment;
    public final String pubCode;

    public PurchaseFinishedListener(PublicationListFragment fragment, String pubCode)
    {
        this.fragment = fragment;
        this.pubCode = pubCode;
    }

    @Override
    public void onPurchaseFinished(IabResult result, Purchase purchase)
    {
        String message = "Purchase finished: " + result + ", purchase: " + purchase;

        // if we were disposed of in the meantime, quit.
        if (PublicationListFragment.getIabHelper(fragment) == null)
            return;
        if (result.isFailure()) {
            message = "Error purchasing: " + result;
            return;
        }

        // The purchase is read only after the failure check, so a successful result must carry a
        // purchase.
        String sku = purchase.sku;
        message = "Purchase successful: " + sku;

        // So, we got the purchase; but now we need to register it.
        PublicationTable.PublicationRecord record = PublicationTable.findByCode(pubCode);
        if (record != null) {
            record.setPurchaseStatus(14);
            PublicationTable.updatePublication(record);
        }
        // Registration starts even when no local record exists for pubCode.
        PublicationListFragment.registerPurchaseFor(fragment, pubCode, purchase, true);
    }
}
