/*
 * Drives the reader under Robolectric for one signed-in pupil and the testpub book. The first test
 * makes one change of each kind through the page bridge, the note editor and a quiz blob, and
 * checks the server's store once nothing is pending. It then wipes local state and reads each
 * value back through the bridge. The second test completes every task and expects the library row
 * to show the book complete.
 */
package app.account.purchase;

import static app.manifest.ReaderJsBridgeTest.openBlob;
import static app.manifest.ReaderJsBridgeTest.page;
import static app.manifest.ReaderJsBridgeTest.polar;
import static app.manifest.ReaderJsBridgeTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.data.sync.PerformanceTable;
import app.data.sync.ProgressTable;
import app.data.sync.StoredTextTable;
import app.manifest.Publication;
import app.manifest.PublicationStructure;
import app.manifest.ReaderJsBridge;
import server.Publications;
import server.StandInServer;
import server.Tracking;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** The reader syncs each change with the server; a new device of the same pupil gets it all back. */
public class ValidateTaskTest extends AppTest {

    /**
     * Builds the reader on the test publication and runs it through create, start and resume, so
     * its pages exist before any bridge call.
     */
    private ActivityController<ReaderActivity> reader() {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    /** The note rows of the book: content and server id. */
    private static String notes() {
        // Each row becomes note#serverId;, so a note not yet uploaded reads "Remember this#null;"
        // and, once the server has given it id 1, "Remember this#1;".
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = ReaderUtils.getNotesDatabase().rawQuery("SELECT note, server_id FROM notes", null)) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append('#').append(cursor.getString(1)).append(';');
            }
        }
        return rows.toString();
    }

    /**
     * True only when the progress, performance and stored-text queues are all empty and the single
     * note carries server id 1, which is the state after every upload has gone through.
     */
    private static boolean nothingPending(Publication book) {
        return ProgressTable.getPendingUploads(book).isEmpty() && PerformanceTable.getUnsyncedRecords(book).isEmpty()
                && StoredTextTable.getUnsyncedTexts("testpub").isEmpty() && notes().equals("Remember this#1;");
    }

    @Test
    public void changesAreSyncedAndAFreshInstallGetsThemBack() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Books.install(app, "testpub");
        ActivityController<ReaderActivity> first = reader();
        ReaderActivity reader = first.get();
        // The first page's bridge records a text answer and a self-evaluation rating of 4 for item
        // 1, which reaches the server keyed as ch1/1.
        ReaderJsBridge polar = polar(page(reader, 0));
        polar.saveSyncedText("answer1", "Forty-two");
        polar.recordSelfEvaluationResponse(1, 4);
        reader.addNote();
        reader.saveNote(1, "Remember this");
        // The saved note must first appear locally, still without a server id.
        waitFor("the note", () -> notes().equals("Remember this#null;"));
        BlobHtmlActivity quiz = openBlob(reader, "ch1-quiz");
        // A score of 7 out of 10; on the fresh install it comes back as attempts 1, score 70.
        polar(quiz.webView).recordAssessment(7, 10);
        polar(quiz.webView).markTaskAsDone();

        // Each change starts a sync; the last one leaves nothing pending, and the server has it all.
        waitFor("the upload", () -> nothingPending(reader.getSettings()));
        Tracking.Store store = server.tracking.of(user, "testpub");
        assertEquals("Forty-two", store.texts.get("answer1").value.getString("value"));
        assertEquals(4, store.selfEvaluation.get("ch1/1").value.getInt("rating"));
        assertEquals(7, store.performance.get("ch1-quiz").value.getInt("score"));
        assertTrue(store.progress.get("ch1-task1").value.getBoolean("is_completed"));
        assertEquals("Remember this", store.notes.get("1").value.getString("content"));
        first.pause().stop().destroy();

        // Another device: no database, no preferences, the same pupil signed in and the book installed.
        dropProcessState();
        // Removing info.db and clearing the reader preferences leaves the server as the only
        // source for the checks that follow.
        app.deleteDatabase("info.db");
        app.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().clear().commit();
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        ReaderActivity second = reader().get();
        // The note coming back with server id 1 shows the download after sign-in has run.
        waitFor("the download", () -> notes().equals("Remember this#1;"));
        WebView page = page(second, 0);
        polar = polar(page);
        polar.nativeLoadTexts("[\"answer1\"]", "texts");
        assertEquals("{answer1=Forty-two}", reply(page, "listTextsResponse", "texts"));
        polar.nativeRetrieveSelfEvaluationResponses("ratings");
        assertEquals("{1=4}", reply(page, "retrieveSelfEvaluationJS", "ratings"));
        polar.nativeGetQuizScores("[\"ch1-quiz\"]", "scores");
        assertEquals("{ch1-quiz={\"attempts\":1,\"score\":70}}", reply(page, "getQuizScoresResponse", "scores"));
        polar.nativeGetTaskStatuses("[\"ch1-task1\"]", "tasks");
        assertEquals("{ch1-task1=true}", reply(page, "getTaskStatusesResponse", "tasks"));
    }

    @Test
    public void finishingEveryTaskShowsTheBookCompleteInTheLibrary() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Publications.Access access = server.publications.accessOf(user, "testpub");
        Books.install(app, "testpub");
        ReaderActivity reader = reader().get();
        for (PublicationStructure chapter : reader.getSettings().getChapters()) {
            for (PublicationStructure.Task task : chapter.tasks) {
                // Every task but ch1-task1 is stored as done straight in the local table, so only
                // the quiz's task goes through the bridge.
                if (!task.taskId.equals("ch1-task1")) {
                    ProgressTable.saveProgress(reader, chapter, task, true, false);
                }
            }
        }
        // The last task done starts the sync that sends all four.
        polar(openBlob(reader, "ch1-quiz").webView).markTaskAsDone();
        // The server's completeness for this pupil turning to complete shows the upload carried
        // every task.
        waitFor("the upload", () -> "complete".equals(access.completeness));
        // A fresh library reloads the list from the server, whose completeness fills the row; the
        // flash on the only row must then become visible.
        PublicationListActivity library = Robolectric.buildActivity(PublicationListActivity.class).setup().get();
        waitFor("the completed book", () -> library.listView.getAdapter().getCount() == 1 && library.listView.getAdapter()
                .getView(0, null, library.listView).findViewById(R.id.publication_completion_flash).getVisibility() == View.VISIBLE);
    }
}
