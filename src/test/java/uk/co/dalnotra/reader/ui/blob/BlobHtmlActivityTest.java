/*
 * Opens BlobHtmlActivity on the installed testpub quiz and calls the ReaderJsBridge registered as
 * polar, as the page script would. The tests then check the screen's views, the rows written to
 * the local tables and the JavaScript the screen sends back through loadUrl. Many bridge calls
 * post their work to the main thread, so lastUrl idles the main looper before it reads anything,
 * and several bare lastUrl calls are there only for that idling. Every media source reports a 1000
 * ms duration, which sets the timings used by the sound and long audio tests.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import app.data.sync.PerformanceTable;
import app.data.sync.ProgressTable;
import app.data.sync.SelfEvaluationTable;
import app.manifest.ReaderJsBridge;
import testing.AppTest;
import testing.Books;
import uk.velteza.wps.R;

/** The HTML blob screen as its page script drives it through the "polar" bridge. */
public class BlobHtmlActivityTest extends AppTest {
    /**
     * Kept so that a test can later recreate, pause or stop the same activity.
     */
    private ActivityController<BlobHtmlActivity> controller;

    private BlobHtmlActivity open(String blobId) throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(app, BlobHtmlActivity.class).putExtra("blob_id", blobId).putExtra("fs_publication_code", "testpub");
        controller = Robolectric.buildActivity(BlobHtmlActivity.class, intent).setup();
        return controller.get();
    }

    private static ReaderJsBridge polar(BlobHtmlActivity blob) {
        // The bridge is looked up by the name the screen registers on its web view.
        return (ReaderJsBridge) shadowOf(blob.webView).getJavascriptInterface("polar");
    }

    /** What the screen last gave its web view, once the calls posted to the main thread have run. */
    private static String lastUrl(BlobHtmlActivity blob) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(blob.webView).getLastLoadedUrl();
    }

    @Test
    public void pageDrivesTheScreenThroughPolar() throws Exception {
        BlobHtmlActivity blob = open("ch1-quiz");
        assertEquals(blob.getPublicationContext().toUrl("ch1/quiz.html"), shadowOf(blob.webView).getLastLoadedUrl());
        ReaderJsBridge polar = polar(blob);

        polar.saveState("{\"step\":2}");
        polar.showCaption("Seven is right");
        polar.showButton("next");
        // Called only to run the posted caption and button calls before the views are checked.
        lastUrl(blob);
        assertEquals("Seven is right", ((TextView) blob.findViewById(R.id.blob_caption)).getText().toString());
        View next = blob.buttonBar.findViewWithTag("next");
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The button click reaches the page as a bear-next event sent through a javascript: URL.
        assertTrue(lastUrl(blob).contains("initEvent('bear-next'"));
        polar.hideButton("next");
        lastUrl(blob);
        assertEquals(View.GONE, next.getVisibility());

        polar.recordAssessment(7, 10);
        polar.markTaskAsDone();
        polar.recordSelfEvaluationResponse(1, 3);
        // These reads come straight after the bridge calls with no idling, so the bridge writes
        // the tables during the call.
        assertEquals(7, PerformanceTable.getLatestSummary(blob.getSettings(), "ch1-quiz").score);
        assertTrue(ProgressTable.findProgress(blob.getSettings(), "ch1-task1").completed);
        assertEquals(3, SelfEvaluationTable.getEvaluations(blob.getSettings(), blob.blob.structure).get(0).rating);

        // A rotation keeps the page's state.
        controller.recreate();
        // recreate() destroys the old instance, so the new one is taken from the controller.
        blob = controller.get();
        assertEquals("{\"step\":2}", polar(blob).loadState());
        // Restart starts the blob afresh.
        polar(blob).restartBlob();
        shadowOf(Looper.getMainLooper()).idle();
        // After restartBlob and idling, the saved page state is cleared.
        assertNull(polar(controller.get()).loadState());
    }

    @Test
    public void playsSoundsAndRecordsTheVoice() throws Exception {
        BlobHtmlActivity blob = open("ch1-quiz");
        ReaderJsBridge polar = polar(blob);
        // The same focus player is checked after playAudio and later after playRecording.
        MediaPlayer sound = blob.audioController.focusPlayer.player;
        polar.playAudio("chime");
        lastUrl(blob);
        assertTrue(sound.isPlaying());
        // Two seconds pass the 1000 ms duration, so playback completes and the page gets
        // bear-audio-finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(lastUrl(blob).contains("initEvent('bear-audio-finished'"));
        polar.playAudio("missing");
        assertTrue(lastUrl(blob).contains("initEvent('bear-audio-interrupted'"));

        // The first recording asks for the microphone; the pupil's answer starts it.
        polar.startRecording("voice");
        lastUrl(blob);
        // The first recording only asks for the microphone; the recorder stays stopped until the
        // permission result arrives.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(blob).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(blob.audioController.recorder.isRecording());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 is PackageManager.PERMISSION_GRANTED. The shadow app is granted the permission first,
        // so the screen's own check agrees with the result.
        blob.onRequestPermissionsResult(BlobHtmlActivity.PERMISSION_RECORD, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        ShadowMediaRecorder mic = shadowOf(blob.audioController.recorder.recorder);
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        // 300000 ms is a five-minute recording limit.
        assertEquals(300000, mic.getMaxDuration());
        // The test puts three bytes at the recorder's output path, so the saved voice.m4a having
        // length 3 traces back to these bytes.
        Files.write(new File(mic.getOutputPath()).toPath(), new byte[]{1, 2, 3});
        polar.stopRecording();
        assertTrue(lastUrl(blob).contains("initEvent('bear-recording-finished'"));
        File saved = new File(blob.getPublicationContext().getRecordingsDirectory(), "voice.m4a");
        assertEquals(3, saved.length());
        polar.nativeRecordingIsAvailable("voice", "cb1");
        // The callback id cb1 is echoed back, so the page can match the answer to its request.
        assertEquals("javascript:window.polar.recordingIsAvailableResponse(\"cb1\", true)", lastUrl(blob));

        polar.playRecording("voice");
        lastUrl(blob);
        assertTrue(sound.isPlaying());
        // Closing stops what is playing and hands result 2 to the opener.
        blob.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(blob.isFinishing());
        // Result code 2 goes to the opener when the close button finishes the screen.
        assertEquals(2, shadowOf(blob).getResultCode());
        controller.pause().stop();
        // Pausing and stopping the activity stops the focus player.
        assertFalse(sound.isPlaying());
    }

    private static String state(ReaderJsBridge polar, String token) throws Exception {
        // The query answer is a JSON object whose state field names the player's state.
        return new JSONObject(polar.nativeQueryLongAudioState(token)).getString("state");
    }

    @Test
    public void longAudioIsPreparedPlayedSeekedAndReleased() throws Exception {
        BlobHtmlActivity blob = open("ch1-quiz");
        ReaderJsBridge polar = polar(blob);
        polar.nativePrepareLongAudio("missing", "cb0");
        // An unknown source answers through the same callback with success false and no token.
        assertEquals("javascript:window.polar.prepareLongAudioResponse(\"cb0\", {\"success\":false})", lastUrl(blob));
        polar.nativePrepareLongAudio("chime", "cb1");
        String reply = lastUrl(blob);
        assertTrue(reply, reply.startsWith("javascript:window.polar.prepareLongAudioResponse(\"cb1\", {"));
        // Takes the JSON object from the first '{' to the last '}' of the javascript: URL, leaving
        // out the callback id and the closing parenthesis.
        JSONObject loaded = new JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1));
        // A length of 1.0 is the provider's 1000 ms given in seconds.
        assertEquals(1.0, loaded.getDouble("length"), 0);
        String token = loaded.getString("token");
        // A prepared player starts paused.
        assertEquals("paused", state(polar, token));

        polar.nativeContinueLongAudio(token);
        lastUrl(blob);
        assertEquals("playing", state(polar, token));
        polar.pauseLongAudio(token);
        assertEquals("paused", state(polar, token));
        // Starting at 0.5 s leaves 500 ms to play. The player is still playing after 100 ms and
        // has finished once a further second has passed.
        polar.nativePlayLongAudioFrom(token, 0.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("playing", state(polar, token));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("finished", state(polar, token));
        polar.nativeReleaseLongAudio(token);
        // Once released, the token's state reads as invalid.
        assertEquals("invalid", state(polar, token));
    }
}
