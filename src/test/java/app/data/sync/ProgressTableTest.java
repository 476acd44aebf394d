/*
 * Follows one finished task from a blob screen to two displays: the chapter's contents in the
 * reader, and the publication's row in the library. The reader opens the first chapter's contents,
 * a quiz blob marks its task done through the page bridge, and the test waits until the chapter
 * bar and then the stored publication progress have moved.
 */
package app.data.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.manifest.ReaderJsBridgeTest;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.reader.ui.reader.ChapterContentsView;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** A task the pupil finishes in a blob counts in the chapter's contents and in the library. */
public class ProgressTableTest extends AppTest {

    /**
     * Idling the main looper first lets the RecyclerView finish its pending layout; otherwise the
     * view holder for the position can still be null.
     */
    private static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds a fresh view for the first row on every call, so each read reflects the adapter's
     * current data.
     */
    private static View rowOf(PublicationListActivity library) {
        return library.listView.getAdapter().getView(0, null, library.listView);
    }

    @Test
    public void taskDoneMovesTheChapterProgressAndTheLibraryRow() throws Exception {
        Books.offer(server, signIn("pupil", "secret"), "testpub");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // Tapping the first chapter's list button opens its contents view, whose progress number
        // becomes visible once it has loaded.
        row(reader.chapterList, 0).findViewById(R.id.reader_chapter_list_view_button).performClick();
        ChapterContentsView contents = reader.chapterContentsView;
        waitFor("the chapter's progress", () -> contents.progressNumber.getVisibility() == View.VISIBLE);
        assertEquals(0, contents.chunkProgressBar.getProgress());

        BlobHtmlActivity quiz = ReaderJsBridgeTest.openBlob(reader, "ch1-quiz");
        ReaderJsBridgeTest.polar(quiz.webView).markTaskAsDone();
        quiz.finish();
        // With one of the chapter's three tasks done, the bar reads 1 of a maximum of 3 and the
        // number shows a third of 100 as 33.
        waitFor("the chapter's progress", () -> contents.chunkProgressBar.getProgress() == 1);
        assertEquals(3, contents.chunkProgressBar.getMax());
        assertEquals("33", contents.progressNumber.getText().toString());

        // The pupil goes to the library once the task is counted.
        waitFor("the stored progress", () -> PublicationTable.findByCode("testpub").progressMetric == 25);
        // Because the stored value has already reached 25, the library's first load can read it.
        PublicationListActivity library = Robolectric.buildActivity(PublicationListActivity.class).setup().get();
        // The row must exist and show 25 in the same check; the count can be 1 before the
        // adapter's item carries the new progress.
        waitFor("the row's progress", () -> library.listView.getAdapter().getCount() == 1
                && ((ProgressBar) rowOf(library).findViewById(R.id.publication_progress_bar)).getProgress() == 25);
        assertEquals(View.VISIBLE, rowOf(library).findViewById(R.id.publication_progress_bar_holder).getVisibility());
    }
}
