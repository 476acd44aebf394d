/*
 * Opens the animation blob of the installed testpub and checks that its HTML page reaches the web
 * view after the main looper runs. It then checks that the visible restart button reloads the page
 * once.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;
import testing.Books;
import uk.velteza.wps.R;

/** The animation blob: its page loads once the web view is laid out, and the restart button reloads it. */
public class BlobAnimationActivityTest extends AppTest {

    @Test
    public void animationLoadsAndReloads() throws Exception {
        // The blob needs a signed-in user and the book's files on the device.
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, BlobAnimationActivity.class).putExtra("blob_id", "ch1-anim").putExtra("fs_publication_code", "testpub");
        BlobAnimationActivity blob = Robolectric.buildActivity(BlobAnimationActivity.class, intent).setup().get();
        // The page load is posted rather than run in onCreate, so the main looper is idled before
        // the loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(blob.getPublicationContext().toUrl("ch1/anim.html"), shadowOf(blob.webView).getLastLoadedUrl());

        View restart = blob.findViewById(R.id.blob_btn_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        // One click gives exactly one reload, not a fresh loadUrl.
        assertEquals(1, shadowOf(blob.webView).getReloadInvocations());
    }
}
