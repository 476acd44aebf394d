/*
 * Runs BlobVideoActivity under Robolectric through a whole playback of the installed book's
 * "ch1-video" blob. Each media source reports a 60-second length, and the test fires the surface
 * callbacks itself. It then works the media controller's framework buttons, sends a noisy-audio
 * broadcast and moves the main looper's clock on to the end of the video. A second test cycles the
 * activity through the background ten times and counts the process's open file descriptors.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import app.data.sync.ProgressTable;
import testing.AppTest;
import testing.Books;
import uk.velteza.wps.R;

/** The video blob: it plays once its surface is there, the media controller drives it, its end marks the task done. */
public class BlobVideoActivityTest extends AppTest {

    /**
     * Moves the main looper's clock on by millis and runs whatever falls due in that span. The
     * shadow media player's position advances with this clock, so every wait in these tests goes
     * through here.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityController<BlobVideoActivity> open() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        // The arguments are the duration and the preparation delay in ms. Each source lasts 60000
        // ms and takes 100 ms to become prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        Intent intent = new Intent(app, BlobVideoActivity.class).putExtra("blob_id", "ch1-video").putExtra("fs_publication_code", "testpub");
        return Robolectric.buildActivity(BlobVideoActivity.class, intent).setup();
    }

    @Test
    public void playsPausesSeeksAndFinishesTheTask() throws Exception {
        BlobVideoActivity blob = open().get();
        // The device creates the surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(blob.surfaceView).getFakeSurfaceHolder();
        // The fake holder calls no callbacks by itself, so the test calls surfaceCreated on each
        // registered one, as the device would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 200 ms is more than the 100 ms preparation delay, so playback has begun by the check
        // below.
        idle(200);
        assertTrue(blob.isPlaying());

        // A touch shows the controller; its buttons pause, skip forward and resume.
        blob.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(blob.mediaController.isShowing());
        // The controller's play/pause toggle has the framework id "pause". It is looked up in the
        // system resources because it is not in the app's R.
        blob.mediaController.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
        assertFalse(blob.isPlaying());
        int position = blob.getCurrentPosition();
        blob.mediaController.findViewById(Resources.getSystem().getIdentifier("ffwd", "id", "android")).performClick();
        idle(100);
        // Fast-forward in MediaController seeks 15000 ms ahead. For example, paused at 100 ms it
        // lands at 15100. It is done while paused, so the 100 ms idle adds nothing to the
        // position.
        assertEquals(position + 15000, blob.getCurrentPosition());
        // The same toggle now resumes playback.
        blob.mediaController.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
        assertTrue(blob.isPlaying());

        // Unplugged headphones pause it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Runs the queued delivery of the broadcast on the main thread before the check.
        idle(0);
        assertFalse(blob.isPlaying());
        blob.start();
        // Even from 0 ms this covers the whole 60000 ms length. Completion leaves playback
        // stopped, shows the controller again and marks "ch1-task2" completed.
        idle(60000);
        assertFalse(blob.isPlaying());
        assertTrue(blob.mediaController.isShowing());
        assertTrue(ProgressTable.findProgress(blob.getSettings(), "ch1-task2").completed);

        blob.mediaController.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(blob.isFinishing());
        // The close button finishes the activity with result code 2.
        assertEquals(2, shadowOf(blob).getResultCode());
    }

    @Test
    public void goingToTheBackgroundAndBackLeavesNoVideoFileOpen() throws Exception {
        ActivityController<BlobVideoActivity> blob = open();
        // Each entry under /proc/self/fd is an open descriptor of this process.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            blob.pause().stop().restart().start().resume();
        }
        // A margin of 5 leaves room for unrelated descriptors. A leak of one file per cycle would
        // add 10.
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 5);
    }
}
