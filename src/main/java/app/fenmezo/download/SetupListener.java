/*
 * Reports the outcome of billing setup for the fragment. On failure it shows a toast with a
 * reason. On success it reruns an inventory check that had earlier found the helper uninitialised.
 */
package app.fenmezo.download;

import android.content.Context;

import app.billing.IabHelper;
import app.billing.IabResult;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.velteza.wps.R;

public class SetupListener implements IabHelper.OnSetupFinishedListener
{
    public final PublicationListFragment fragment;

    public SetupListener(PublicationListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onSetupFinished(IabResult result)
    {
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            String message = "Problem setting up in-app billing: " + result;
            String reason;
            Context context = BearApplication.instance;
            // Response 3 is what onCreate passes when no billing service exists, and it gets a
            // localized message. Other failures show the helper's own message.
            if (result.response == 3)
                reason = context.getString(R.string.iap_google_play_billing_unavailable);
            else
                reason = result.message;
            PublicationListFragment.showToastFor(fragment, context.getString(R.string.iap_purchasing_not_possible) + reason);
        } else {
            // IAB is set up now; redo a check that was attempted before setup had finished.
            if (PublicationListFragment.isSetupFailed(fragment))
                fragment.checkAvailablePublications(PublicationListFragment.isCheckPending(fragment));
        }
    }
}
