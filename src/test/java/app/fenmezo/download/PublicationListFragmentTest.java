package app.fenmezo.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.account.purchase.ReaderUtils;
import app.billing.IabHelper;
import app.data.sync.PublicationTable;
import server.StandInServer;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

/** Buying a publication in the library: the billing helper, the store's answer and the registration with the server. */
public class PublicationListFragmentTest extends AppTest {
    /**
     * The signed-in user is kept so tests can read or change that user's access and token on the
     * server.
     */
    private StandInServer.User user;

    @After
    public void closeStore() {
        // The test store is static, so it is cleared after every test to keep one test's prices
        // out of the next.
        IabHelper.setTestStore(null, null);
    }

    /** The user is signed in; the server sells testpub as "testpub.full" and has not assigned it to the user. */
    private void offerForSale() throws Exception {
        user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub").purchaseId = "testpub.full";
        server.publications.accessOf(user, "testpub").status = "unassigned";
    }

    /** The device's part of a store: its billing service resolves, and it sells testpub.full. */
    private void openStore() {
        // The store sells one product, testpub.full, at €2.99, and the row must show that price as
        // the button's text.
        IabHelper.setTestStore(Map.of("testpub.full", "€2.99"), null);
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Registering a resolvable service for the billing bind intent lets the billing helper
        // find a store. Without it the library reports billing as unavailable, as the first test
        // checks.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), billing);
    }

    private static PublicationListActivity start() {
        return Robolectric.buildActivity(PublicationListActivity.class).setup().get();
    }

    private static View row(PublicationListActivity activity) {
        ListView list = activity.findViewById(R.id.publication_list);
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the price and answers as the store's purchase screen does, with the purchase and its signature. */
    private static void buy(PublicationListActivity activity, String signature) {
        // The click is only meaningful once the adapter holds the single row with the store's
        // price.
        waitFor("the price", () -> activity.adapter.getCount() == 1 && "€2.99".equals(activity.adapter.getItem(0).price));
        View button = row(activity).findViewById(R.id.publication_button);
        assertEquals("€2.99", ((TextView) button).getText().toString());
        button.performClick();
        // Called directly with the answer the store would send: the purchase JSON for testpub.full
        // and whatever signature the test passes.
        activity.onActivityResult(PublicationListActivity.REQUEST_PURCHASE, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"packageName\":\"uk.velteza.wps\","
                        + "\"productId\":\"testpub.full\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"pt1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    private static void waitForPurchaseStatus(PublicationListActivity activity, int status) {
        // Reads the adapter's item rather than the database, so the wait covers the row the user
        // sees.
        waitFor("purchase status " + status, () -> activity.adapter.getItem(0).purchaseStatus == status);
    }

    private String errorDialogTitle() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void withoutAStoreThePublicationStaysPurchasable() throws Exception {
        offerForSale();
        PublicationListActivity activity = start();
        // The toast joins two strings: the general failure and its reason.
        assertEquals(app.getString(R.string.iap_purchasing_not_possible) + app.getString(R.string.iap_google_play_billing_unavailable),
                ShadowToast.getTextOfLatestToast());
        waitFor("the row", () -> activity.adapter.getCount() == 1);
        View row = row(activity);
        assertEquals("Available to buy", text(row, R.id.publication_download_status));
        // Without a store, the price button is hidden and the server's access stays unassigned.
        assertEquals(View.GONE, row.findViewById(R.id.publication_button).getVisibility());
        assertEquals("unassigned", server.publications.accessOf(user, "testpub").status);
    }

    @Test
    public void buyingRegistersThePurchaseAndThePublicationCanBeAdded() throws Exception {
        offerForSale();
        openStore();
        PublicationListActivity activity = start();
        buy(activity, "signed");
        // Status 10 comes together with the server marking the access assigned and the button
        // changing to Add.
        waitForPurchaseStatus(activity, 10);
        assertEquals("assigned", server.publications.accessOf(user, "testpub").status);
        assertEquals("Add", text(row(activity), R.id.publication_button));
    }

    @Test
    public void aRetryableRegistrationErrorIsRetriedOnRefresh() throws Exception {
        offerForSale();
        openStore();
        PublicationListActivity activity = start();
        // Removing the user's token makes the server reject the registration call, while the store
        // side of the purchase still succeeds.
        server.usersByToken.remove(user.token);
        buy(activity, "signed");
        assertEquals(app.getString(R.string.error_registering_purchase), errorDialogTitle());
        // The test expects 15 together with the retry text in the row.
        waitForPurchaseStatus(activity, 15);
        assertEquals(app.getString(R.string.pub_ps_register_retry), text(row(activity), R.id.publication_download_status));

        // The store still owns the purchase: the next check registers it again.
        server.usersByToken.put(user.token, user);
        // The refresh checks the store's owned purchases again and registers this one now that the
        // token is back.
        shadowOf(activity).clickMenuItem(R.id.library_menu_refresh);
        waitForPurchaseStatus(activity, 10);
        assertEquals("assigned", server.publications.accessOf(user, "testpub").status);
    }

    @Test
    public void aFinalRegistrationErrorIsNotRetried() throws Exception {
        offerForSale();
        openStore();
        PublicationListActivity activity = start();
        buy(activity, "");
        assertEquals(app.getString(R.string.error_registering_purchase), errorDialogTitle());
        // Unlike the retryable case, the test expects 16 together with the failed text.
        waitForPurchaseStatus(activity, 16);
        assertEquals(app.getString(R.string.pub_ps_register_failed), text(row(activity), R.id.publication_download_status));

        // The store still owns the purchase, yet the check after the next list leaves it failed.
        server.publications.byCode.get("testpub").title = "Renamed";
        shadowOf(activity).clickMenuItem(R.id.library_menu_refresh);
        waitFor("the refreshed list", () -> "Renamed".equals(activity.adapter.getItem(0).title));
        AtomicBoolean registrationsDone = new AtomicBoolean();
        // The test waits for a task it submits to the background executor, then idles the main
        // looper before it counts dialogs.
        ReaderUtils.getBackgroundExecutor().execute(() -> registrationsDone.set(true));
        waitFor("the registrations", registrationsDone::get);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first error dialog has been shown and the status is still 16, so the purchase
        // was not registered again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(16, PublicationTable.findByCode("testpub").purchaseStatus);
    }
}
