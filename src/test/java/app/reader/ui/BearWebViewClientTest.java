package app.reader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** Links tapped in a page of the reader: the page's WebView hands the tapped URL to its client. */
public class BearWebViewClientTest extends AppTest {
    /**
     * Set by open and read by tap, so every test must call open first.
     */
    private ReaderActivity reader;
    private BearWebView page;

    private ReaderActivity open() throws Exception {
        // FileProvider keeps its roots for the process; each test here has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // Pager position 0 holds ch1/page1.html.
        page = reader.getPageFragment().adapter.webViewAt(0);
        return reader;
    }

    private Intent tap(String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A true result means the client handled the URL itself and the WebView does not load it.
        assertTrue(url, client.shouldOverrideUrlLoading(page, url));
        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void linksOpenPagesBrowserMailAndFileViewer() throws Exception {
        open();
        // A page link starts no activity and moves the pager to the page, index 3 here.
        assertNull(tap("bear://ch2/page1.html"));
        assertEquals("ch2/page1.html", reader.getCurrentPage().pageId);
        assertEquals(3, reader.getPageFragment().pager.getCurrentItem());

        Intent web = tap("https://example.org/");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.org/"), web.getData());

        Intent mail = tap("mailto:teacher@example.org");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:teacher@example.org"), mail.getData());

        Intent file = tap("bearfile://ch1/images/pic.png");
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("image/png", file.getType());
        // The receiving app gets read access to the content URI, and the bytes it reads match the
        // file in the installed book.
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(file.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(Books.ROOT, "testpub/ch1/images/pic.png").toPath()), in.readAllBytes());
        }

        // The "ctab-" prefix is stripped from the URI. The session extra marks the intent as a
        // custom-tab launch.
        Intent tab = tap("ctab-https://example.org/x");
        assertEquals(Uri.parse("https://example.org/x"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // Other links load in the page itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///somewhere/else.html"));
    }

    @Test
    public void linksWithoutAnAppToOpenThemToast() throws Exception {
        open();
        // Makes Robolectric resolve started intents. With nothing installed to handle them, each
        // start fails.
        shadowOf(app).checkActivities(true);
        tap("mailto:teacher@example.org");
        assertEquals(app.getString(R.string.no_external_email_client_message), ShadowToast.getTextOfLatestToast());
        tap("bearfile://ch1/images/pic.png");
        assertEquals(app.getString(R.string.no_external_reader_message), ShadowToast.getTextOfLatestToast());
        // A web link with no app to open it is still handled, and the reader stays on its first
        // page.
        tap("https://example.org/");
        assertEquals("ch1/page1.html", reader.getCurrentPage().pageId);
    }

    @Test
    public void blobLinksOpenOneBlobAtATimeAndABlobMayLinkToAPage() throws Exception {
        open();
        Intent quiz = tap("bear://ch1-quiz");
        // An id that is not a page opens a blob activity and passes the id as "blob_id".
        assertEquals("uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity", quiz.getComponent().getClassName());
        assertEquals("ch1-quiz", quiz.getStringExtra("blob_id"));
        // While a blob is open, another blob link starts nothing. An unknown id starts nothing
        // either.
        assertNull(tap("bear://ch1-pic"));
        assertNull(tap("bear://no-such-id"));
        assertEquals("ch1/page1.html", reader.getCurrentPage().pageId);

        // Returning from the blob with no data dispatches a "bear-closed-blob" event into the page
        // through a javascript: URL and allows the next blob.
        reader.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("javascript:var _evt=document.createEvent('Event');_evt.initEvent('bear-closed-blob',false,false);document.dispatchEvent(_evt)",
                shadowOf(page).getLastLoadedUrl());
        assertEquals("uk.co.dalnotra.reader.ui.blob.BlobImageActivity", tap("bear://ch1-pic").getComponent().getClassName());
        // A result carrying "blob_page_link_id" moves the reader to that page.
        reader.onActivityResult(1, 5, new Intent().putExtra("blob_page_link_id", "ch2/page2.html"));
        assertEquals("ch2/page2.html", reader.getCurrentPage().pageId);
    }
}
