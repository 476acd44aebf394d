/*
 * Reconciles stored purchased-publication records with a Google Play inventory result. For each
 * record it looks up the SKU details and the purchase by the record's purchaseId. It then
 * refreshes the stored price and moves the purchase status among 12, 13 and 14. Changed records
 * are written back through PublicationTable, and the fragment is asked to register each record
 * left at 14. A failed query only shows a toast.
 */
package app.fenmezo.download;

import app.billing.IabHelper;
import app.billing.IabResult;
import app.billing.Inventory;
import app.billing.Purchase;
import app.billing.SkuDetails;
import app.data.sync.PublicationTable;

import java.util.List;

public class InventoryListener implements IabHelper.QueryInventoryFinishedListener
{
    public final PublicationListFragment fragment;
    /**
     * Passed to registerPurchaseFor as its show flag, which becomes RegistrationListener's
     * showErrors and decides whether registration errors open a dialog.
     */
    public final boolean refresh;

    public InventoryListener(PublicationListFragment fragment, boolean refresh)
    {
        this.fragment = fragment;
        this.refresh = refresh;
    }

    @Override
    public void onInventoryQueried(IabResult result, Inventory inventory)
    {
        // Odd and unexpected circumstances: disposed of helper
        // while in flight? Return without doing anything.
        if (PublicationListFragment.getIabHelper(fragment) == null)
            return;

        if (result.isFailure()) {
            String message = "Failed to query inventory: " + result.message;
            PublicationListFragment.showToastFor(fragment, "Google Play: " + result.message);
        } else {
            List<PublicationTable.PublicationRecord> records = PublicationTable.getPurchasedPublications();
            for (PublicationTable.PublicationRecord record : records) {
                boolean updated = false;
                SkuDetails skuDetails = inventory.skuDetailsMap.get(record.purchaseId);
                // Play returned no details for this id. The record gets status 12, which the
                // adapter labels as invalid, and its price is cleared. It is saved at once, and
                // the purchase checks are skipped.
                if (skuDetails == null) {
                    String message = "inventory details missing: " + record.code + " (" + record.purchaseId + ")";
                    record.setPurchaseStatus(12);
                    record.price = null;
                    PublicationTable.updatePublication(record);
                    continue;
                }
                String price = skuDetails.price;
                // A null stored price counts as changed, because equals returns false. The new
                // price is then stored and the record is marked for saving.
                if (!price.equals(record.price)) {
                    String message = "updating price of " + record.code + " to '" + price + "'";
                    record.price = price;
                    updated = true;
                }
                // Is this publication already reported as purchased? If so, redo the purchase
                // process, to attempt the registration. That way, any temporary failure to
                // attempt the registration can be recovered from.
                Purchase purchase = inventory.purchaseMap.get(record.purchaseId);
                // A record at 16 is left alone and gets no registration attempt. Any other status
                // except 14 becomes 14.
                if (purchase != null) {
                    if (record.purchaseStatus == 16) {
                        // The registration failed for good earlier, so don't try again.
                        String message = "publication " + record.code + " is in register-failed state; not retrying";
                    } else if (record.purchaseStatus != 14) {
                        record.setPurchaseStatus(14);
                        updated = true;
                    }
                } else if (record.purchaseStatus != 13) {
                    record.setPurchaseStatus(13);
                    updated = true;
                }
                if (updated)
                    PublicationTable.updatePublication(record);
                // This also fires for records that were already at 14, so each inventory query
                // retries a pending registration. The purchase is non-null here because a null
                // purchase always leaves the status at 13.
                if (record.purchaseStatus == 14)
                    PublicationListFragment.registerPurchaseFor(fragment, record.code, purchase, refresh);
            }
        }
    }
}
