/*
 * Receives the server's answer to registering a purchase and updates stored purchase statuses. On
 * success the registered publication becomes 10. If the server registered a different code than
 * the one requested, the requested record goes from 14 back to 13 and the activity reloads the
 * list. On error the record becomes 15 if the error is retryable and 16 if not. An error dialog
 * appears only when showErrors was set.
 */
package app.fenmezo.download;

import app.account.purchase.ApiErrorCode;
import app.account.purchase.DownloadOptionsListener;
import app.data.sync.PublicationTable;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

public class RegistrationListener implements DownloadOptionsListener
{
    public final PublicationListFragment fragment;
    public final String pubCode;
    public final boolean showErrors;

    public RegistrationListener(PublicationListFragment fragment, String pubCode, boolean showErrors)
    {
        this.fragment = fragment;
        this.pubCode = pubCode;
        this.showErrors = showErrors;
    }

    @Override
    public void onPublicationRegistered(String registeredPubCode, boolean freeUpdate)
    {
        boolean refresh = false;
        PublicationTable.PublicationRecord expectedPubRecord = PublicationTable.findByCode(pubCode);
        PublicationTable.PublicationRecord registeredPubRecord = PublicationTable.findByCode(registeredPubCode);
        if (registeredPubRecord == null) {
            // The reported publication doesn't exist on the device!
            String message = "unknown publication " + registeredPubCode + " was registered";
            refresh = true;
        } else {
            // Now we can update the publication record.
            String message = "recording that " + registeredPubCode + " is purchased";
            registeredPubRecord.setPurchaseStatus(10);
            PublicationTable.updatePublication(registeredPubRecord);
        }
        // For example, if A was requested and the server registered B, B becomes 10 if it is
        // stored, A drops from 14 to 13, and the list is reloaded. When the two codes match, this
        // block does not run.
        if (expectedPubRecord != null && !pubCode.equals(registeredPubCode)) {
            // The registration-completed record isn't the one we were expecting!
            if (expectedPubRecord.purchaseStatus == 14) {
                String message = "expected publication " + pubCode + " reset to purchasable";
                expectedPubRecord.setPurchaseStatus(13);
                PublicationTable.updatePublication(expectedPubRecord);
            } else {
                String message = "expected publication " + pubCode + " is in state " + expectedPubRecord.purchaseStatus;
            }
            refresh = true;
        }
        if (refresh) {
            // getActivity returns null once the fragment is detached, and then no reload happens.
            PublicationListActivity activity = (PublicationListActivity) fragment.getActivity();
            if (activity != null) {
                activity.reloadPublications(false);
            }
        }
    }

    @Override
    public void onRegistrationError(ApiErrorCode errorCode, String errorBody)
    {
        String message = "Error from register-android-purchase:\n" + errorBody;
        PublicationTable.PublicationRecord record = PublicationTable.findByCode(pubCode);
        if (record != null) {
            // 15 allows a later retry. 16 is the state that InventoryListener refuses to retry.
            record.setPurchaseStatus(errorCode.isRetryable() ? 15 : 16);
            PublicationTable.updatePublication(record);
        }
        if (showErrors)
            PublicationListFragment.showErrorResourceFor(fragment, R.string.error_registering_purchase, errorBody);
    }
}
