package app.fenmezo.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.data.sync.InfoDatabaseHelper;
import app.data.sync.PublicationTable;
import app.storage.BookStorage;
import server.StandInServer;
import testing.AppTest;
import testing.Books;
import testing.Downloads;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** Downloading, unpacking, updating and downloading again from the library; DownloadManager's part by Downloads. */
@Config(shadows = Downloads.class)
public class ExtractionFragmentTest extends AppTest {
    /**
     * Holds the edited copies of testpub that edition() makes; the rule deletes them after each
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The controller is kept so the helpers can read the current activity and finishWhileAway can
     * pause, stop and restart it.
     */
    private ActivityController<PublicationListActivity> library;

    private PublicationListActivity openLibrary() {
        library = Robolectric.buildActivity(PublicationListActivity.class).setup();
        // Waits for the single testpub row, which every test offers before it opens the library.
        waitFor("the row", () -> library.get().adapter.getCount() == 1);
        return library.get();
    }

    private View row() {
        ListView list = library.get().findViewById(R.id.publication_list);
        // A new row view is built on every call, so each read sees the adapter's current item.
        return list.getAdapter().getView(0, null, list);
    }

    private String status() {
        TextView text = row().findViewById(R.id.publication_download_status);
        // A hidden status reads as an empty string, the same as an empty one, so callers compare
        // text only.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String button() {
        TextView button = row().findViewById(R.id.publication_button);
        return button.getVisibility() == View.VISIBLE ? button.getText().toString() : "";
    }

    private void waitForRow(String status, String button) {
        // Both texts must match in the same check; waiting for them one at a time could accept a
        // row caught between two states.
        waitFor("status '" + status + "', button '" + button + "'", () -> status.equals(status()) && button.equals(button()));
        // Rows reading Downloading… and Downloading update… both take this second wait.
        if (status.startsWith("Downloading")) {
            // "Downloading" shows from the URL request on; the download itself is queued a moment later.
            waitFor("the download queued", () -> PublicationTable.findByCode("testpub").downloadStatus % 5 == 1);
        }
    }

    private File book(String path) {
        // book("") gives the publication's own folder under the app's book storage.
        return new File(BookStorage.getStorageDir(app), "testpub/" + path);
    }

    /** The dialog's title and message. */
    private static String dialog() {
        // Waits for the newest dialog to exist and be showing; an older dismissed dialog does not
        // count.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText() + ": "
                + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    /** A copy of testpub as the given version, with a page of that edition. */
    private File edition(int version) throws IOException {
        // Books.ROOT holds the source copy of testpub. The walk also yields folders, so only files
        // are copied, and each file's parent folders are made as needed.
        Path from = new File(Books.ROOT, "testpub").toPath();
        Path to = temp.newFolder("testpub-" + version).toPath();
        try (var files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Relativizing and then resolving the string keeps each file at the same place
                // under the new root.
                Path target = to.resolve(from.relativize(file).toString());
                if (!Files.isDirectory(file)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target);
                }
            }
        }
        Path manifest = to.resolve("manifest.xml");
        // The manifest's version attribute is rewritten from 1 to the given number, so the source
        // copy must contain version="1" for the replace to take effect.
        Files.writeString(manifest, Files.readString(manifest).replace("version=\"1\"", "version=\"" + version + "\""));
        // Page one gets the edition number as its text, so a test can tell which edition is on
        // disk.
        Files.writeString(to.resolve("ch1/page1.html"), "<html><body>Edition " + version + "</body></html>");
        return to.toFile();
    }

    @Test
    public void addDownloadsUnpacksAndOpensTheReader() throws Exception {
        Books.offer(server, signIn("pupil", "secret"), "testpub");
        PublicationListActivity activity = openLibrary();
        row().findViewById(R.id.publication_button).performClick();
        // During the download the status shows and the row's button is hidden.
        waitForRow("Downloading…", "");
        Downloads.finish(app);
        // After unpacking, both the status and the button are hidden.
        waitForRow("", "");
        assertTrue(book("manifest.xml").isFile());
        ListView list = activity.findViewById(R.id.publication_list);
        // Tapping the ready row must start the reader, which shows as the shadow's next started
        // activity.
        list.performItemClick(row(), 0, 0);
        assertEquals(ReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateReplacesTheFilesAndKeepsNotesAndProgress() throws Exception {
        Books.offer(server, signIn("pupil", "secret"), "testpub");
        Books.install(app, "testpub");
        // Notes and progress go straight into the database before the update, so the test can
        // check that the update leaves them in place.
        SQLiteDatabase db = InfoDatabaseHelper.getInstance().getWritableDatabase();
        db.execSQL("INSERT INTO notes (publication_code, page_id, note) VALUES ('testpub', 'ch1/page2.html', 'Mine')");
        db.execSQL("INSERT INTO progress (publication_code, chapter_id, task_id) VALUES ('testpub', 'ch1', 'ch1-task1')");
        // With edition 2 on the server, the library's row offers Update.
        server.publications.add(edition(2));
        openLibrary();
        waitForRow("", "Update");
        row().findViewById(R.id.publication_button).performClick();
        waitForRow("Downloading update…", "");
        Downloads.finish(app);
        waitForRow("", "");
        // Page one now holds edition 2's text, so the files were replaced, and the stored version
        // follows.
        assertEquals("<html><body>Edition 2</body></html>", Files.readString(book("ch1/page1.html").toPath()));
        assertEquals(2, PublicationTable.findByCode("testpub").version);
        assertEquals(1, count("notes WHERE note = 'Mine'"));
        assertEquals(1, count("progress WHERE task_id = 'ch1-task1'"));
    }

    private static long count(String rows) {
        // rows is the rest of the query after FROM: notes WHERE note = 'Mine' becomes SELECT
        // COUNT(*) FROM notes WHERE note = 'Mine'.
        return DatabaseUtils.longForQuery(InfoDatabaseHelper.getInstance().getReadableDatabase(), "SELECT COUNT(*) FROM " + rows, null);
    }

    /**
     * Searches depth-first for the first TextView whose text matches and returns null when there
     * is none, which makes the caller's performClick throw.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void forceDownloadFetchesAReadyPublicationAgain() throws Exception {
        Books.offer(server, signIn("pupil", "secret"), "testpub");
        Books.install(app, "testpub");
        // A page is deleted from the installed copy; it comes back only if the forced download
        // unpacks the whole publication again.
        assertTrue(book("ch1/page1.html").delete());
        PublicationListActivity activity = openLibrary();
        ((ListView) activity.findViewById(R.id.publication_list)).setItemChecked(0, true);
        // Checking the first item brings up the context bar, where the Download again action is
        // found by its text.
        findText(activity.findViewById(R.id.action_context_bar), "Download again").performClick();
        waitForRow("Downloading…", "");
        Downloads.finish(app);
        waitForRow("", "");
        assertTrue(book("ch1/page1.html").isFile());
    }

    @Test
    public void refusedDownloadShowsTheErrorAndRollsBack() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        openLibrary();
        // The server refuses the zip: DownloadManager reports the failure.
        row().findViewById(R.id.publication_button).performClick();
        waitForRow("Downloading…", "");
        // Locking access after the download is queued makes the server refuse the zip itself, so
        // the failure comes through the download service as HTTP 403.
        server.publications.accessOf(user, "testpub").status = "locked";
        Downloads.finish(app);
        assertEquals("Download failed: Server reported HTTP status code 403\npublication code: testpub\nversion: 1", dialog());
        waitForRow("", "Add");
        ShadowDialog.getLatestDialog().dismiss();
        // The server refuses the download URL.
        row().findViewById(R.id.publication_button).performClick();
        assertEquals("Download failed: Download failed with error response ERROR: no access to testpub", dialog());
        waitForRow("", "Add");
        // Neither failure may leave the publication's folder behind.
        assertFalse(book("").exists());
    }

    @Test
    public void badZipOfAnUpdateKeepsTheBookAndOffersTheUpdateAgain() throws Exception {
        Books.offer(server, signIn("pupil", "secret"), "testpub");
        Books.install(app, "testpub");
        File edition = edition(2);
        server.publications.add(edition);
        // The server's folder loses its files: the zip it builds has no members.
        try (var files = Files.walk(edition.toPath())) {
            // Sorting in reverse puts each file before its folder, so folders are empty when they
            // are deleted. The edition folder itself stays, so the server still lists the edition.
            files.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(edition.toPath())).forEach(path -> path.toFile().delete());
        }
        openLibrary();
        waitForRow("", "Update");
        row().findViewById(R.id.publication_button).performClick();
        waitForRow("Downloading update…", "");
        Downloads.finish(app);
        assertEquals("Could not unzip the publication: extracting zip file failed\npublication code: testpub\nversion: 2", dialog());
        waitForRow("", "Update");
        // The installed manifest still says version 1, so the failed update did not touch the
        // book.
        assertTrue(Files.readString(book("manifest.xml").toPath()).contains("version=\"1\""));
    }

    @Test
    public void downloadFinishedWhileAwayIsUnpackedOnReturn() throws Exception {
        Books.offer(server, signIn("pupil", "secret"), "testpub");
        openLibrary();
        row().findViewById(R.id.publication_button).performClick();
        waitForRow("Downloading…", "");
        finishWhileAway();
        assertTrue(book("manifest.xml").isFile());
        // And an update.
        server.publications.add(edition(2));
        // The refresh makes the library fetch the list again and notice edition 2.
        shadowOf(library.get()).clickMenuItem(R.id.library_menu_refresh);
        waitForRow("", "Update");
        row().findViewById(R.id.publication_button).performClick();
        waitForRow("Downloading update…", "");
        finishWhileAway();
        assertEquals(2, PublicationTable.findByCode("testpub").version);
    }

    /** Another screen comes on top; the download finishes; the library comes back and is ready. */
    private void finishWhileAway() throws IOException {
        // The status is read before stopping so the test can show that nothing changed it while
        // the library was away.
        int downloading = PublicationTable.findByCode("testpub").downloadStatus;
        library.pause().stop();
        Downloads.finish(app);
        waitFor("the broadcast", () -> true);
        // An unchanged status shows that the stopped library did not handle the finished download
        // on its own.
        assertEquals(downloading, PublicationTable.findByCode("testpub").downloadStatus);
        // Restarting and resuming the library must complete the unpacking, which ends with both
        // row views hidden.
        library.restart().resume();
        waitForRow("", "");
    }
}
