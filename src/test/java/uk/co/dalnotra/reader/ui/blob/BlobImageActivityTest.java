/*
 * Opens the image and answer-image blobs of the installed testpub and reads the HTML each one
 * hands its web view with a base URL. For the plain image, the tests check the caption, the
 * relative image path under the chapter's base URL and the page sized to the web view in CSS
 * pixels. For the answer image, show and hide switch the body class between qimg and aimg, and the
 * chosen class survives a rotation.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.blob.ui.BlobWebActivity;
import testing.AppTest;
import testing.Books;
import uk.velteza.wps.R;

/** The image and answer image blobs: a page fitted to the web view around the book's images. */
public class BlobImageActivityTest extends AppTest {

    /**
     * Returns the controller rather than the activity so that a test can recreate the screen.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, String blobId) throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, screen).putExtra("blob_id", blobId).putExtra("fs_publication_code", "testpub");
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * The page is built after layout, so the main looper is idled before the last
     * loadDataWithBaseURL is read.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(BlobWebActivity blob) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(blob.webView).getLastLoadDataWithBaseURL();
    }

    @Test
    public void imageIsFittedWithItsCaption() throws Exception {
        BlobImageActivity blob = open(BlobImageActivity.class, "ch1-pic").get();
        assertEquals("A picture", ((TextView) blob.findViewById(R.id.blob_caption)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL page = page(blob);
        // The base URL plus images/pic.png equals the chapter file's URL, so the base URL is the
        // ch1 folder.
        assertEquals(blob.getPublicationContext().toUrl("ch1/images/pic.png"), page.baseUrl + "images/pic.png");
        // The page size is the web view's pixel size divided by the density and rounded. For
        // example, 1080 px at a density of 2.625 gives 411 px.
        float density = blob.getResources().getDisplayMetrics().density;
        assertTrue(page.data, page.data.startsWith("<html style='width:" + Math.round(blob.webView.getWidth() / density) + "px;height:"
                + Math.round(blob.webView.getHeight() / density) + "px'>"));
        assertTrue(page.data, page.data.contains("background-image:url(images/pic.png);background-size:contain"));
    }

    @Test
    public void answerIsShownAndHiddenAndKeptOnRotation() throws Exception {
        ActivityController<BlobAnswerImageActivity> controller = open(BlobAnswerImageActivity.class, "ch1-ans");
        BlobAnswerImageActivity blob = controller.get();
        String data = page(blob).data;
        assertTrue(data, data.contains(".qimg {background-image:url(images/q.png);}.aimg {background-image:url(images/a.png);}"));
        // The question image is shown first.
        assertTrue(data, data.contains("<body class=qimg "));
        View show = blob.findViewById(R.id.blob_btn_show);
        assertEquals(View.GONE, blob.findViewById(R.id.blob_btn_hide).getVisibility());

        show.performClick();
        // Showing the answer only changes the body class through a javascript: URL; the page is
        // not loaded again.
        assertEquals("javascript:document.getElementsByTagName('body')[0].setAttribute('class', 'aimg')", shadowOf(blob.webView).getLastLoadedUrl());
        assertEquals(View.GONE, show.getVisibility());
        assertEquals(View.VISIBLE, blob.findViewById(R.id.blob_btn_hide).getVisibility());

        controller.recreate();
        blob = controller.get();
        // The recreated page starts with aimg, so the shown answer is kept.
        assertTrue(page(blob).data.contains("<body class=aimg "));
        blob.findViewById(R.id.blob_btn_hide).performClick();
        assertEquals("javascript:document.getElementsByTagName('body')[0].setAttribute('class', 'qimg')", shadowOf(blob.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, blob.findViewById(R.id.blob_btn_show).getVisibility());
    }
}
