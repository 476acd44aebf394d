/*
 * Drives the reader's hidden development menu through Robolectric. Each test opens the reader on
 * an installed book for a signed-in user, long-presses the toolbar, types a PIN into the dialog
 * and clicks items of the popup list by menu id. develMenu tells a rejected PIN from an accepted
 * one by whether a new popup window appeared. message reads and dismisses the dialog an item
 * shows. develUntil reruns seeding items whose output is random. The tests check the message
 * texts, hiding the menu, fake data in the sidebar, moving a note whose page is gone, the tracking
 * sync and exporting the database once storage permission is granted.
 */
package app.reader.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.account.purchase.ReaderUtils;
import app.data.sync.NoteColumn;
import app.manifest.PublicationStructure;
import server.StandInServer;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.reader.ChapterContentsView;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** The development menu: a long press on the reader's toolbar, the PIN, then the menu's items. */
public class DevelopmentMenuTest extends AppTest {

    /**
     * Signs in and installs "testpub" before the activity is built, because the reader is launched
     * for that publication code.
     */
    private ReaderActivity open() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        return reader();
    }

    /**
     * Builds a fresh ReaderActivity through setup() each time it is called. The cleaning test
     * calls it a second time so the reader loads notes again from storage.
     */
    private ReaderActivity reader() {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check sits in the loop condition, so a view that is not a group never
        // enters the loop and ends in null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the toolbar and enters the PIN; returns the menu that pops up, or null. */
    private ListView develMenu(ReaderActivity reader, String pin) {
        // Kept so that a popup left over from an earlier call is not mistaken for a new one.
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        reader.findViewById(R.id.reader_appbar).performLongClick();
        // The long press only queues the PIN dialog fragment. Committing the transaction here lets
        // findFragmentByTag("pindialog") find it.
        reader.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("pindialog")).getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, including showing the popup, before the
        // latest popup is read.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // This is an identity comparison. If the PIN is rejected no new window appears, so "1234"
        // yields null.
        return popup == before ? null : (ListView) popup.getContentView();
    }

    /**
     * Opens the menu with the PIN the menu accepts, then finds the item by its MenuItem id rather
     * than by position. After the click it idles the main looper so the item's action runs. An
     * item that is not in the list throws an AssertionError naming the id.
     */
    private void develItem(ReaderActivity reader, int id) {
        ListView items = develMenu(reader, "6830");
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no development menu item " + id);
    }

    /** The title and text of the message dialog the item showed; the dialog is closed. */
    private static String message(ReaderActivity reader) {
        // Commits the queued dialog fragment so the lookup by tag finds it.
        reader.getSupportFragmentManager().executePendingTransactions();
        DialogFragment shown = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("messagedialog");
        shown.dismiss();
        // Commits the dismissal so the next item's "messagedialog" is the only fragment with that
        // tag.
        reader.getSupportFragmentManager().executePendingTransactions();
        // The arguments survive dismissal. The text has the form "title: message", for example
        // "Current page: chapter: ch1\n…".
        return shown.getArguments().getString("title") + ": " + shown.getArguments().getString("message");
    }

    /** Runs a seeding item until what it adds shows (the seeders add a random number, maybe none). */
    private void develUntil(ReaderActivity reader, int id, BooleanSupplier shown) throws Exception {
        // Runs the item at most 20 times. After each run it polls at most 10 times, 30 ms apart,
        // idling the main looper between polls. It stops as soon as the supplier is true.
        for (int i = 0; i < 20 && !shown.getAsBoolean(); i++) {
            develItem(reader, id);
            for (int j = 0; j < 10 && !shown.getAsBoolean(); j++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // If all 20 runs added nothing, this last wait reports the failure under a description
        // naming the item id.
        waitFor("what item " + id + " adds", shown);
    }

    @Test
    public void pinOpensTheMenuWhoseItemsShowThePageTheDisplayAndTheBuild() throws Exception {
        ReaderActivity reader = open();
        // A wrong PIN gives no popup.
        assertNull(develMenu(reader, "1234"));

        develItem(reader, R.id.reader_devel_menu_show_current_page);
        assertEquals("Current page: chapter: ch1\nchunk: Introduction\npage: page1.html", message(reader));
        develItem(reader, R.id.reader_devel_menu_show_display_stats);
        assertTrue(message(reader).startsWith("Display stats: Screen width: "));
        develItem(reader, R.id.reader_devel_menu_show_buildinfo);
        String build = message(reader);
        assertTrue(build, build.startsWith("Build info: " + app.getString(R.string.build_info_text)));
        // The build message includes the publication code, the module version and the revision
        // text of the installed book.
        assertTrue(build, build.contains("Publication code: testpub\nModule version: 1\n\nModule revision info: \nhand-made r1"));

        develItem(reader, R.id.reader_devel_menu_hide_self);
        // Hiding sets the controller's develHidden flag and takes the development item off the
        // toolbar menu, so a long press is the only way back in.
        assertTrue(reader.getMenuController().develHidden);
        assertNull(((androidx.appcompat.widget.Toolbar) reader.findViewById(R.id.reader_appbar)).getMenu().findItem(R.id.reader_menu_devel));
    }

    @Test
    public void fakeDataShowsInTheSidebarAndCleaningMovesALostNote() throws Exception {
        ReaderActivity reader = open();
        ChapterContentsView contents = reader.chapterContentsView;
        develUntil(reader, R.id.reader_devel_menu_add_fake_notes, () -> reader.notesAdapter.getItemCount() > 0);
        develUntil(reader, R.id.reader_devel_menu_add_fake_pagemarks, () -> reader.pagemarksAdapter.getItemCount() > 0);
        // The first two entries of progressData must sum to more than zero, so a seeding run that
        // added only zeros counts as nothing shown.
        develUntil(reader, R.id.reader_devel_menu_add_fake_progress,
                () -> contents.progressData != null && contents.progressData.get(0) + contents.progressData.get(1) > 0);
        develUntil(reader, R.id.reader_devel_menu_add_fake_performance,
                () -> contents.performanceData != null && contents.performanceData.get(0) != null);

        // Inserted straight into storage with a page id that the installed book does not contain.
        ContentValues lost = new ContentValues();
        lost.put(NoteColumn.PUBLICATION_CODE.columnName, "testpub");
        lost.put(NoteColumn.PAGE_ID.columnName, "ch2/gone.html");
        lost.put(NoteColumn.NOTE.columnName, "A note on a page the book no longer has");
        ReaderUtils.insertNote(lost);
        develItem(reader, R.id.reader_devel_menu_clean_publication_data);
        assertEquals("Cleaned publication data for testpub", ShadowToast.getTextOfLatestToast());
        // The note moves to its chapter's first page, which shows it when the reader opens again.
        ReaderActivity again = reader();
        // The page is looked up in the reopened reader's settings because notesByPage is keyed by
        // Page objects. getOrDefault gives an empty list for a page without notes.
        PublicationStructure.Page first = again.getSettings().getPageById("ch2/page1.html");
        waitFor("the moved note", () -> again.getPageFragment().adapter.notesByPage.getOrDefault(first, List.of()).stream()
                .anyMatch(note -> note.note.startsWith("A note on a page")));
    }

    @Test
    public void exportCopiesTheDatabaseOncePermittedAndSyncSendsTheTrackingData() throws Exception {
        // A copy-on-write list, because the server handler may add entries on another thread while
        // the test thread reads the size.
        List<String> syncs = new CopyOnWriteArrayList<>();
        // Records the publication code of each tracking submission and answers 404. Calls are
        // counted whether or not the sync succeeds.
        server.mobapi("submit-tracking-data-2", request -> {
            syncs.add(request.form.get("publication_code"));
            return StandInServer.Reply.error(404, "Not Found");
        });
        ReaderActivity reader = open();
        // Opening the reader already syncs once, so the menu item's sync is the second call.
        waitFor("the sync of the reader's first poll", () -> syncs.size() == 1);
        develItem(reader, R.id.reader_devel_menu_sync_tracking_data);
        waitFor("the sync", () -> syncs.size() == 2);
        assertEquals("testpub", syncs.get(1));

        develItem(reader, R.id.reader_devel_menu_copy_db);
        // The item requests storage permissions instead of copying at once. The test asserts the
        // request code and answers that request.
        ShadowActivity.PermissionsRequest asked = shadowOf(reader).getLastRequestedPermission();
        assertEquals(2201, asked.requestCode);
        // Both permissions denied: only a toast follows.
        reader.onRequestPermissionsResult(2201, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("External storage permissions not granted", ShadowToast.getTextOfLatestToast());
        // The shadow app must hold the permissions before the granted result is delivered, or the
        // copy could not write to external storage.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        reader.onRequestPermissionsResult(2201, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        File copy = new File(Environment.getExternalStoragePublicDirectory("bear-devel"), "info.db");
        assertEquals("Exported database to " + copy.getPath(), ShadowToast.getTextOfLatestToast());
        // Equal lengths show that the copy in the public "bear-devel" folder matches the app's
        // info.db.
        assertEquals(app.getDatabasePath("info.db").length(), copy.length());
    }
}
