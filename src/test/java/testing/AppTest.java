package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.purchase.ReaderUtils;
import app.audio.AudioController;
import app.data.sync.InfoDatabaseHelper;
import app.data.sync.PerformanceTable;
import app.data.sync.ProgressTable;
import app.data.sync.PublicationTable;
import app.data.sync.SelfEvaluationTable;
import app.data.sync.StoredTextTable;
import app.manifest.Publication;
import app.manifest.ReaderFlags;
import server.StandInServer;
import uk.co.dalnotra.reader.mobapi.background.SyncService;

/**
 * Base of the app's tests: a fresh stand-in server on the app's mobapi address for each test, and
 * the app's process-wide state (database helpers, caches) dropped after it, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for each test, started before the test body so signIn can add users to it.
        server = new StandInServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
        // Statics outlive a single test in the same class loader. Dropping them keeps one test's
        // database helpers and caches out of the next.
        dropProcessState();
    }

    /** Drops the app's process-wide state (database helpers, caches), as a new process starts without it. */
    public static void dropProcessState() {
        if (InfoDatabaseHelper.instance != null) {
            // The helper is closed before it is dropped, so its database is not left open.
            InfoDatabaseHelper.instance.close();
            InfoDatabaseHelper.instance = null;
        }
        PublicationTable.manager = null;
        ProgressTable.instance = null;
        PerformanceTable.instance = null;
        StoredTextTable.helper = null;
        SelfEvaluationTable.helper = null;
        ReaderUtils.notesDatabase = null;
        ReaderUtils.pagemarksDatabase = null;
        Publication.cache.clear();
        // Set back to true, as on a fresh start.
        ReaderFlags.clearWebViewCache = true;
        AudioController.instance = null;
        SyncService.adapter = null;
        Downloads.reset();
    }

    /** Signs the user in as the app does after a successful login: the token in the "reader" preferences. */
    protected StandInServer.User signIn(String name, String password) {
        StandInServer.User user = server.addUser(name, password);
        // apply() writes to disk later, but the in-memory preferences hold the token at once, so
        // the app reads it straight away.
        app.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", user.token).apply();
        return user;
    }

    /** Runs the main looper, giving background tasks time, until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the main-thread work posted so far, including results that background
            // tasks handed back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop stops here once the limit has passed.
                fail("Timed out waiting for " + what);
            }
            try {
                // The 20 ms sleep lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
