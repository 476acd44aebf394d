package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.data.sync.PerformanceTable;
import app.data.sync.PublicationTable;
import app.manifest.ReaderJsBridge;
import server.StandInServer;
import server.Tracking;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.mobapi.background.SyncService;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.velteza.wps.R;

/** The system's background sync, run through the app's sync service as the sync framework runs it. */
public class SyncAdapterTest extends AppTest {

    /** What the framework does for a sync of the app's account: onPerformSync on the bound service's adapter. */
    private SyncResult sync() {
        // A new SyncResult for each call, so every returned stats object counts the errors of that
        // one sync only.
        SyncResult result = new SyncResult();
        Account account = new Account("pupil", app.getString(R.string.sync_account_type));
        // SyncService.adapter is a static field. The test creates the service with
        // Robolectric.setupService before its first sync, and AppTest sets the field back to null
        // after each test.
        SyncService.adapter.onPerformSync(account, new Bundle(), app.getString(R.string.stub_provider_authority), null, result);
        return result;
    }

    @Test
    public void uploadsPendingDataOfTheDownloadedBooksAndCountsErrors() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Books.install(app, "testpub");
        // A book of the library that is not on the device.
        PublicationTable.savePublication(new PublicationTable.PublicationRecord(0, "otherpub", "Other", null, null, 1, 1, 0, 0,
                -1, -1, null, null, 10, null, 0, 0, 0, "Other", 0, false, 0, null, 101, false, 201, null));
        // Must run before the first sync(), which reads SyncService.adapter.
        Robolectric.setupService(SyncService.class);

        // The pupil does the quiz while the server is down: its own syncs fail.
        server.failWithStatus = 503;
        Intent intent = new Intent(app, BlobHtmlActivity.class).putExtra("blob_id", "ch1-quiz").putExtra("fs_publication_code", "testpub");
        BlobHtmlActivity quiz = Robolectric.buildActivity(BlobHtmlActivity.class, intent).setup().get();
        ReaderJsBridge polar = (ReaderJsBridge) shadowOf(quiz.webView).getJavascriptInterface("polar");
        polar.recordAssessment(7, 10);
        polar.markTaskAsDone();
        // Exactly one I/O error is expected, even though the library also holds otherpub, whose
        // files are not on the device.
        assertEquals(1, sync().stats.numIoExceptions);

        // With 0 the server stops forcing a failure, as the error-free sync on the next line
        // shows.
        server.failWithStatus = 0;
        assertFalse(sync().hasError());
        Tracking.Store store = server.tracking.of(user, "testpub");
        assertEquals(7, store.performance.get("ch1-quiz").value.getInt("score"));
        assertTrue(store.progress.get("ch1-task1").value.getBoolean("is_completed"));
        // After a successful upload the local performance rows count as synced, so a later sync
        // has nothing left to send for this quiz.
        assertTrue(PerformanceTable.getUnsyncedRecords(quiz.getSettings()).isEmpty());

        // commit() is synchronous, so the token is already gone when the next sync reads the
        // preferences.
        app.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().remove("auth-token").commit();
        SyncResult signedOut = sync();
        // A missing token is counted as an auth error and not as an I/O error.
        assertEquals(1, signedOut.stats.numAuthExceptions);
        assertEquals(0, signedOut.stats.numIoExceptions);
    }
}
