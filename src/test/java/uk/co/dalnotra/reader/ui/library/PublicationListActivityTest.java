/*
 * Tests the library screen against the test server, starting it as the login screen does for a
 * signed-in user. Each test sets up server data, installed books or database rows before start().
 * Because the list, covers and links are fetched in the background, the tests wait on the adapter,
 * views or dialogs through waitFor. The PostingWebView shadow keeps what postUrl is given, so the
 * activation test can replay that POST itself. The covered cases are listing with covers, refresh
 * and load errors, locked and force-deleted titles, taps on rows, deletion, activation codes,
 * badges, reset and the download notification.
 */
package uk.co.dalnotra.reader.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.account.purchase.ReaderUtils;
import app.data.sync.PublicationTable;
import app.login.ui.XpLoginFragment;
import app.storage.BookStorage;
import server.Publications;
import server.StandInServer;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** The library screen, started as the login screen starts it for a signed-in user. */
@Config(shadows = PublicationListActivityTest.PostingWebView.class)
public class PublicationListActivityTest extends AppTest {

    /** The WebView's part of postUrl, which Robolectric drops: the posted URL and body are kept for the test. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both are null until postUrl is called on this WebView.
         */
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedBody = new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Plain intent with no extras, as a signed-in start.
     */
    private PublicationListActivity start() {
        return Robolectric.buildActivity(PublicationListActivity.class, new Intent(app, PublicationListActivity.class)).setup().get();
    }

    /** Waits for the tasks queued so far (the list from the server) and for what they posted. */
    private static void finishTasks() {
        // AsyncTask.execute runs tasks one at a time in the order queued. This empty task
        // therefore runs after those queued before it, and its onPostExecute is posted to the main
        // thread after theirs.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.set(true);
            }
        }.execute();
        waitFor("the queued tasks", done::get);
    }

    private static void waitForRows(PublicationListActivity activity, int count) {
        // Polls until the adapter holds exactly count rows.
        waitFor(count + " rows", () -> activity.adapter.getCount() == count);
    }

    private static View row(PublicationListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.publication_list);
        // Builds a fresh row with no view to recycle, so it shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        // Waits until the newest dialog exists and is showing, then reads its title view.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly. Returns null if
     * there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsTheServersPublicationsWithTheirCovers() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        // A "complete" publication reaches the adapter with completeness 103, which the wait below
        // checks for.
        server.publications.accessOf(user, "testpub").completeness = "complete";
        // Publications the device had, which the server no longer lists: the one downloading goes when its download ends.
        PublicationTable.savePublication(new PublicationTable.PublicationRecord(0, "gone", "Gone", null, null, 1, 1, 0, 0,
                -1, -1, null, null, 10, null, 0, 0, 0, "Gone", 0, false, 0, null, 101, false, 201, null));
        // "loading" differs from "gone" in two numeric fields and its sort title. After the list
        // loads it stays in the list with purchaseStatus 17, while "gone" is removed.
        PublicationTable.savePublication(new PublicationTable.PublicationRecord(0, "loading", "Loading", null, null, 1, 1, 7, 1,
                -1, -1, null, null, 10, null, 0, 0, 0, "Zz", 0, false, 0, null, 101, false, 201, null));
        PublicationListActivity activity = start();
        // Two rows are expected: the server's publication and the local "loading" one.
        waitFor("the server's list", () -> activity.adapter.getCount() == 2 && activity.adapter.getItem(0).completeness == 103);
        assertEquals(17, PublicationTable.findByCode("loading").purchaseStatus);

        View row = row(activity, 0);
        assertEquals("Test publication", text(row, R.id.publication_title));
        assertEquals("Hand-made", text(row, R.id.publication_subtitle));
        assertEquals(View.GONE, row.findViewById(R.id.publication_download_status).getVisibility());
        assertEquals("Add", text(row, R.id.publication_button));
        assertEquals(View.GONE, row.findViewById(R.id.publication_progress_bar_holder).getVisibility());
        // The completion flash shows because the server marked the publication complete.
        assertEquals(View.VISIBLE, row.findViewById(R.id.publication_completion_flash).getVisibility());
        assertNull(PublicationTable.findByCode("gone"));

        // The cover comes from the server once, and from its file after that.
        ImageView icon = row.findViewById(R.id.publication_icon);
        waitFor("the cover", () -> icon.getDrawable() != null);
        assertTrue(ReaderUtils.getCoverIconFile("testpub").isFile());
        // From here every request fails. The second screen's two rows and its cover must therefore
        // come from what the first run stored.
        server.failWithStatus = 500;
        PublicationListActivity again = start();
        waitForRows(again, 2);
        ImageView cached = row(again, 0).findViewById(R.id.publication_icon);
        waitFor("the cover from its file", () -> cached.getDrawable() != null);
    }

    @Test
    public void refreshReloadsTheListOrShowsTheError() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Publications.Publication publication = Books.offer(server, user, "testpub");
        PublicationListActivity activity = start();
        waitForRows(activity, 1);
        publication.title = "Renamed";
        // Refresh fetches the list again and picks up the new title.
        shadowOf(activity).clickMenuItem(R.id.library_menu_refresh);
        waitFor("the new title", () -> "Renamed".equals(activity.adapter.getItem(0).title));

        server.failWithStatus = 500;
        shadowOf(activity).clickMenuItem(R.id.library_menu_refresh);
        // A failed refresh shows the refresh-failed dialog. A failed first load shows the
        // load-failed one instead, as the next test checks.
        assertEquals(app.getString(R.string.error_title_library_refresh_failed), dialogTitle());
    }

    @Test
    public void firstLoadFailureShowsTheLoadError() throws Exception {
        signIn("pupil", "secret");
        server.failWithStatus = 500;
        start();
        assertEquals(app.getString(R.string.error_title_library_load_failed), dialogTitle());
    }

    @Test
    public void lockedAndForceDeletedPublications() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Publications.Access access = server.publications.accessOf(user, "testpub");
        access.status = "locked";
        access.lockMessage = "Ask your teacher.";
        Books.install(app, "testpub");
        PublicationListActivity activity = start();
        waitForRows(activity, 1);
        // The server's "locked" status arrives as purchaseStatus 18.
        waitFor("the lock", () -> activity.adapter.getItem(0).purchaseStatus == 18);
        assertEquals("Locked", text(row(activity, 0), R.id.publication_download_status));
        ListView list = activity.findViewById(R.id.publication_list);
        list.performItemClick(row(activity, 0), 0, 0);
        assertEquals("Test publication", dialogTitle());
        assertEquals("Ask your teacher.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A tap on a locked title only shows its lock message and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // "force-delete" removes the title from the list and its files from storage on the next
        // refresh.
        access.status = "force-delete";
        shadowOf(activity).clickMenuItem(R.id.library_menu_refresh);
        waitForRows(activity, 0);
        assertFalse(new File(BookStorage.getStorageDir(app), "testpub").exists());
    }

    @Test
    public void tapOnADownloadedPublicationOpensTheReaderAtThePageReadLast() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Books.install(app, "testpub");
        // The reader opens at the page stored under "current_page" in the publication's own
        // preferences.
        app.getSharedPreferences("pub.testpub", Context.MODE_PRIVATE).edit().putString("current_page", "ch1/page2.html").apply();
        PublicationListActivity activity = start();
        waitForRows(activity, 1);
        ListView list = activity.findViewById(R.id.publication_list);
        list.performItemClick(row(activity, 0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        assertEquals("ch1/page2.html", reader.currentPage.pageId);
    }

    @Test
    public void tapOnAnotherPublicationShowsItsLongDescription() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        PublicationListActivity activity = start();
        waitForRows(activity, 1);
        ListView list = activity.findViewById(R.id.publication_list);
        // The title is offered but not installed, so a tap opens its long description.
        list.performItemClick(row(activity, 0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationLongDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        PublicationLongDescriptionActivity description = Robolectric.buildActivity(PublicationLongDescriptionActivity.class, intent).setup().get();
        String page = shadowOf(description.descriptionWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Test publication</h1><h2>Hand-made</h2>"));
        assertTrue(page, page.contains("A small publication for trying the reader."));
        shadowOf(description).clickMenuItem(R.id.long_desc_close);
        assertTrue(description.isFinishing());
    }

    @Test
    public void deleteSelectedAfterConfirming() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Books.install(app, "testpub");
        PublicationListActivity activity = start();
        waitForRows(activity, 1);
        // Lets the background work after the first load finish before the selection is made.
        finishTasks();
        ListView list = activity.findViewById(R.id.publication_list);
        // Checking a row opens the contextual bar with its count and Delete action.
        list.setItemChecked(0, true);
        View bar = activity.findViewById(R.id.action_context_bar);
        assertTrue(findText(bar, "1 selected") != null);
        findText(bar, "Delete").performClick();

        assertEquals("Delete", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(activity, 0);
        assertFalse(new File(BookStorage.getStorageDir(app), "testpub").exists());
        assertNull(PublicationTable.findByCode("testpub"));
    }

    @Test
    public void activationCodeAddsThePublication() throws Exception {
        signIn("pupil", "secret");
        // The publication exists on the server but is not offered to the user, so the list stays
        // empty until the code is used.
        Publications.Publication publication = server.publications.add(new File(Books.ROOT, "testpub"));
        server.activationCodes.add("AB12", publication);
        PublicationListActivity activity = start();
        finishTasks();
        assertEquals(0, activity.adapter.getCount());

        // The form is posted the user's token; the page then takes the code the user types.
        activity.findViewById(R.id.publication_activation_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AuthenticatedFenmezoActivity form = Robolectric.buildActivity(AuthenticatedFenmezoActivity.class, intent).setup().get();
        PostingWebView webView = Shadow.extract(form.webView);
        // The page is fetched by posting the same URL and body the form gave postUrl, since the
        // shadow only records them.
        Matcher formId = Pattern.compile("window.mobileFormId = \"(.*?)\"").matcher(read(post(webView.postedUrl, webView.postedBody)));
        assertTrue(formId.find());
        // Stands in for the page script calling the form-id bridge.
        form.onFormIdentified(formId.group(1));
        assertFalse(form.errorShown);
        // Posting the body again with the code added submits the form. The redirect's Location is
        // the fenmezo: URL the WebView client takes.
        String done = post(webView.postedUrl, webView.postedBody + "&code=AB12").getHeaderField("Location");
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(form.webView, done));
        assertTrue(form.isFinishing());
        assertEquals("Test publication has been added to your library.", ShadowToast.getTextOfLatestToast());

        // Once the form's result is passed back, the library reloads and shows the new title.
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitForRows(activity, 1);
    }

    /**
     * Returns the connection unread, so the caller can read either the body or a header.
     */
    private static HttpURLConnection post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void badgesOpenInTheBrowserOrShowTheError() throws Exception {
        signIn("pupil", "secret");
        PublicationListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.library_menu_badges);
        // The badges link is fetched in the background, so the test waits until an activity is
        // started.
        waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link is the server's badges page for the signed-in user.
        assertEquals(StandInServer.BASE_URL + "badges/pupil/", browser.getDataString());

        server.failWithStatus = 500;
        shadowOf(activity).clickMenuItem(R.id.library_menu_badges);
        assertEquals(app.getString(R.string.error_title_badges_url), dialogTitle());
    }

    /** Resets from the library's menu with the dialog's button; the login form shows. */
    private void reset(int button) throws Exception {
        // Sets external storage as mounted before the reset runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Books.install(app, "testpub");
        PublicationListActivity activity = start();
        waitForRows(activity, 1);
        finishTasks();
        shadowOf(activity).clickMenuItem(R.id.library_menu_reset);
        dialogTitle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the dialog button posted before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(app.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("auth-token", null));
        // Reset signs the user out and removes the info.db database.
        assertFalse(app.getDatabasePath("info.db").exists());
        LoginActivity shown = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertTrue(shown.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container) instanceof XpLoginFragment);
    }

    @Test
    public void resetKeepingThePublications() throws Exception {
        // The neutral button resets but keeps the downloaded publications on disk.
        reset(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(new File(BookStorage.getStorageDir(app), "testpub/manifest.xml").isFile());
    }

    @Test
    public void resetDeletingThePublications() throws Exception {
        // The positive button also deletes the publications' files.
        reset(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(BookStorage.getStorageDir(app), "testpub").exists());
    }

    @Test
    public void downloadNotificationOpensTheLibrary() {
        signIn("pupil", "secret");
        // setPackage makes the broadcast explicit to this app's receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName()));
        waitFor("the library", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent library = shadowOf(app).getNextStartedActivity();
        assertEquals(PublicationListActivity.class.getName(), library.getComponent().getClassName());
        // The library is opened on a cleared task.
        assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity shown = Robolectric.buildActivity(PublicationListActivity.class, library).setup().get();
        assertFalse(shown.isFinishing());
    }
}
