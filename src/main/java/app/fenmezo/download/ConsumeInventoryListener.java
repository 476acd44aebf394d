/*
 * Consumes every purchase the queried inventory reports, using the fragment's IabHelper and the
 * fragment's consume listener. A null helper means the fragment has already disposed of it in
 * onDestroy, so the callback stops silently. A failed query, or a helper that is busy or not
 * initialised, is reported through the fragment's error dialog instead.
 */
package app.fenmezo.download;

import app.billing.IabHelper;
import app.billing.IabResult;
import app.billing.Inventory;

public class ConsumeInventoryListener implements IabHelper.QueryInventoryFinishedListener
{
    public final PublicationListFragment fragment;

    public ConsumeInventoryListener(PublicationListFragment fragment)
    {
        this.fragment = fragment;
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
            PublicationListFragment.showErrorFor(fragment, "Failed to query inventory", result.message);
            return;
        }
        try {
            // The helper is fetched again here after the null check above, and consumeAsync
            // reports completion to the fragment's ConsumeFinishedListener.
            PublicationListFragment.getIabHelper(fragment).consumeAsync(inventory.getAllPurchases(), PublicationListFragment.getConsumeListener(fragment));
        } catch (IabHelper.AsyncInProgressException e) {
            // Another async billing operation is still running, so these purchases stay unconsumed
            // until a later query.
            PublicationListFragment.showErrorFor(fragment, "Busy", "IabHelper is busy; not consuming");
        } catch (IabHelper.NotInitialisedException e) {
            PublicationListFragment.showErrorFor(fragment, "Not initialised", "IabHelper isn't initialised");
        }
    }
}
