/*
 * Checks that a database file left at schema version 21 is upgraded on first use without losing
 * its rows, and that a transaction whose action throws is closed before the exception reaches the
 * caller. The first test installs a book, swaps its database for one built by hand, then reads the
 * result back through the library screen and the notes database. The second drives the helper's
 * transaction runner directly.
 */
package app.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.account.purchase.ReaderUtils;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

/** An app updated over an older version opens the database that version left and upgrades it. */
public class InfoDatabaseHelperTest extends AppTest {

    /** The tables as version 21 of the database had them. */
    private static final String[] VERSION_21 = {
        "CREATE TABLE pagemarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, page_id TEXT NOT NULL,"
                + " mark INTEGER, created INTEGER NOT NULL DEFAULT (strftime('%s','now')))",
        "CREATE TABLE progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, chapter_id TEXT NOT NULL,"
                + " page_id TEXT NULL, task_id TEXT NULL, is_completed INTEGER NOT NULL DEFAULT 1, is_uploaded INTEGER NOT NULL DEFAULT 0,"
                + " created INTEGER NOT NULL DEFAULT (strftime('%s','now')), UNIQUE(publication_code, page_id), UNIQUE(publication_code, task_id))",
        "CREATE TABLE performance (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, quiz_id TEXT NOT NULL,"
                + " score INTEGER NOT NULL, max_score INTEGER NOT NULL, unsynced_attempts INTEGER NOT NULL, updated INTEGER NULL,"
                + " UNIQUE(publication_code, quiz_id))",
        "CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, page_id TEXT NOT NULL, note TEXT,"
                + " created INTEGER NOT NULL DEFAULT (strftime('%s','now')))",
        "CREATE TABLE self_evaluation (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, chapter_id TEXT NOT NULL,"
                + " statement_number INTEGER NOT NULL, rating INTEGER NOT NULL, is_uploaded INTEGER NOT NULL DEFAULT 0,"
                + " created INTEGER NOT NULL DEFAULT (strftime('%s','now')), updated INTEGER NULL, UNIQUE(publication_code, chapter_id, statement_number))",
        "CREATE TABLE publications (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE, title TEXT NOT NULL,"
                + " subtitle TEXT NULL, description TEXT NULL, version INTEGER NULL, server_version INTEGER NULL, download_id INTEGER NULL,"
                + " download_status INTEGER NULL, progress_metric INTEGER NULL, performance_metric INTEGER NULL, purchase_id TEXT NULL,"
                + " price TEXT NULL, purchase_status INTEGER NOT NULL, long_description TEXT NULL, progress_sync_num INTEGER NOT NULL DEFAULT 0,"
                + " performance_sync_num INTEGER NOT NULL DEFAULT 0, self_evaluation_sync_num INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE publication_data_version (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL UNIQUE,"
                + " data_version INTEGER NOT NULL)",
    };

    @Test
    public void databaseOfVersion21IsUpgradedAndKeepsItsLibrary() throws Exception {
        // The book is offered and installed first, so its files are in place; only its database is
        // swapped below.
        Books.offer(server, signIn("pupil", "secret"), "testpub");
        Books.install(app, "testpub");
        dropProcessState();
        // Deleting the installed database leaves no table or row from the current schema, so every
        // row the library shows must come from the hand-made version 21 file.
        app.deleteDatabase("info.db");
        // The old file is written with plain SQLite rather than the helper, and the try closes it
        // before the app opens it again.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("info.db"), null)) {
            for (String table : VERSION_21) {
                old.execSQL(table);
            }
            // The three question marks take the code, title and subtitle from the array. The
            // literal 50 in progress_metric is what the library's progress bar must show later.
            old.execSQL("INSERT INTO publications (code, title, subtitle, version, server_version, download_id, download_status,"
                    + " progress_metric, performance_metric, purchase_status) VALUES (?, ?, ?, 1, 1, 0, 3, 50, -1, 10)",
                    new Object[] {"testpub", "Test publication", "Hand-made"});
            // Two done tasks and a note stand for the pupil's own data, which the upgrade must
            // keep; only the note is read back below.
            old.execSQL("INSERT INTO progress (publication_code, chapter_id, task_id) VALUES ('testpub', 'ch1', 'ch1-task1'), ('testpub', 'ch1', 'ch1-task2')");
            old.execSQL("INSERT INTO notes (publication_code, page_id, note) VALUES ('testpub', 'ch1/page1.html', 'Old note')");
            // The version is stored in the file itself, so the app's next open finds 21 and must
            // upgrade from there.
            old.setVersion(21);
        }

        // The library reads the upgraded database and must list exactly the one hand-made
        // publication.
        PublicationListActivity library = Robolectric.buildActivity(PublicationListActivity.class).setup().get();
        waitFor("the library row", () -> library.listView.getAdapter().getCount() == 1);
        View row = library.listView.getAdapter().getView(0, null, library.listView);
        assertEquals("Test publication", ((TextView) row.findViewById(R.id.publication_title)).getText().toString());
        // 50 is the progress_metric written into the old row, carried through the upgrade
        // unchanged.
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.publication_progress_bar)).getProgress());
        // Reading the note back through the notes database shows that the notes table kept its
        // row.
        try (Cursor notes = ReaderUtils.getNotesDatabase().rawQuery("SELECT note FROM notes", null)) {
            notes.moveToFirst();
            assertEquals("Old note", notes.getString(0));
        }
    }

    @Test
    public void anActionThatThrowsEndsItsTransaction() {
        InfoDatabaseHelper helper = InfoDatabaseHelper.getInstance();
        try {
            // The action throws at once, so the runner must pass the exception on. fail() covers
            // the case where it is swallowed, and its AssertionError is not caught below.
            helper.runTransaction(db -> {
                throw new SQLiteException("no such table: gone");
            });
            fail();
        } catch (SQLiteException expected) {
            // The check runs on the same helper after the exception has left the runner, so it
            // sees whatever transaction state the runner left behind.
            assertFalse(helper.getWritableDatabase().inTransaction());
        }
    }
}
