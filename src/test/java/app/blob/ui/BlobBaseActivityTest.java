package app.blob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** Blobs opened from the reader hand the pupil back to it: on close, on back and through a page link. */
public class BlobBaseActivityTest extends AppTest {

    /** Starts the blob screen the activity asked for, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Peeks without consuming the intent, so back() can later take the same one as the request
        // to answer.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished blob's result to the activity that opened it, as the system would. */
    private static void back(Activity opener, Activity blob) {
        // The blob must have finished itself, by back, close or a link, before its result is
        // handed on.
        assertTrue(blob.isFinishing());
        ShadowActivity shadow = shadowOf(blob);
        // Consumes the opener's next started intent; follow and back calls must pair up, innermost
        // blob first.
        shadowOf(opener).receiveResult(shadowOf(opener).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static void tap(WebView page, String url) {
        // True means the app handles the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
    }

    @Test
    public void blobsReturnToTheReaderAndOpenLinkedPages() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();

        // The sidebar footer's "About" blob, left with back.
        shadowOf(Looper.getMainLooper()).idle();
        // The idled looper lets the list bind its view holders; position 2 is the footer, and the
        // About item sits just before the My library item.
        ViewGroup footer = (ViewGroup) reader.chapterList.findViewHolderForAdapterPosition(2).itemView;
        footer.getChildAt(footer.indexOfChild(footer.findViewById(R.id.reader_chapter_list_footer_my_library_item)) - 1).performClick();
        BlobHtmlActivity about = follow(reader, BlobHtmlActivity.class);
        assertEquals("about", about.blob.id);
        about.onBackPressed();
        back(reader, about);
        assertFalse(reader.isFinishing());

        // A page link opens the quiz; its close button comes back to the same page.
        BearWebView page = reader.getPageFragment().adapter.webViewAt(0);
        tap(page, "bear://ch1-quiz");
        BlobHtmlActivity quiz = follow(reader, BlobHtmlActivity.class);
        quiz.findViewById(R.id.blob_btn_close).performClick();
        back(reader, quiz);
        // Closing the quiz leaves the reader on the page it was on.
        assertEquals("ch1/page1.html", reader.getCurrentPage().pageId);

        // Within the quiz, a blob link opens another blob, and a page link there takes the reader to that page.
        tap(page, "bear://ch1-quiz");
        quiz = follow(reader, BlobHtmlActivity.class);
        tap(quiz.webView, "bear://about");
        BlobHtmlActivity nested = follow(quiz, BlobHtmlActivity.class);
        tap(nested.webView, "bear://ch2/page1.html");
        // The nested blob answers the quiz first, then the quiz answers the reader; the page link
        // carries through both.
        back(quiz, nested);
        back(reader, quiz);
        assertEquals("ch2/page1.html", reader.getCurrentPage().pageId);
        assertFalse(reader.isFinishing());
    }
}
