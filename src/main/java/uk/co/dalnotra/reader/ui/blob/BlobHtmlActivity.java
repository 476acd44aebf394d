/*
 * Hosts an interactive HTML blob in a BearWebView and exposes a bridge to the page under the name
 * "polar". Page calls arrive through JsBridgeCallbacks and RecordingCallbacks, and most of them
 * post a task object to the UI thread. Playback and recording outcomes go back to the page as
 * events dispatched by AudioCallbacks, and so do taps on tagged buttons. The page's opaque state
 * string and the long-audio names are kept across recreation in the instance bundle. Resume
 * positions for long audio are stored per blob, either in StoredTextTable when a session exists or
 * in the bridge's data store otherwise. onStop halts audio, and when the activity is finishing it
 * also releases each long track.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import app.account.purchase.ReaderUtils;
import app.audio.AudioController;
import app.audio.AudioPlayer;
import app.blob.ui.BlobBaseActivity;
import app.blob.ui.CancelRecordingTask;
import app.blob.ui.ForwardPageTask;
import app.blob.ui.FinishRunnable;
import app.blob.ui.HideViewTask;
import app.blob.ui.InitPlaybackTask;
import app.blob.ui.LoadAudioRunnable;
import app.blob.ui.PlayAudioTask;
import app.blob.ui.PlayRecordingTask;
import app.blob.ui.PlayRunnable;
import app.blob.ui.RecreateRunnable;
import app.blob.ui.RunJavascriptTask;
import app.blob.ui.SeekRunnable;
import app.blob.ui.SetTextTask;
import app.blob.ui.ShowPageTask;
import app.blob.ui.ShowViewTask;
import app.blob.ui.StartRecordingTask;
import app.blob.ui.StopRecordingTask;
import app.blob.ui.TrackingCallback;
import app.data.sync.StoredTextTable;
import app.manifest.ReaderJsBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.velteza.wps.R;

public class BlobHtmlActivity extends BlobBaseActivity implements View.OnClickListener {

    /**
     * Request code that onRequestPermissionsResult matches for the microphone permission.
     */
    public static final int PERMISSION_RECORD = 201;

    /**
     * When true, AudioCallbacks stop sending events, onStop releases long audio, and
     * onSaveInstanceState skips saving state.
     */
    public boolean finishRequested = false;

    public BearWebView webView;
    public ReaderJsBridge jsInterface;
    public ViewGroup buttonBar;
    public TextView caption;

    /**
     * Opaque string the page stores through saveState and reads through loadState; it is restored
     * from the bundle in onCreate.
     */
    public String polarState = null;
    /**
     * Name waiting on the permission result; it is cleared after any PERMISSION_RECORD result,
     * whether granted or not.
     */
    public String pendingRecordingToken;
    public AudioController audioController;
    public AudioCallbacks audioCallbacks;
    /**
     * Names of long audio tracks; they are saved and restored with the instance state and each one
     * is released in onStop when finishing.
     */
    public Set<String> longAudioTokens = new HashSet<>();

    public class JsBridgeCallbacks implements ReaderJsBridge.ReaderHost {
        /**
         * Gives the task objects built with this callbacks object access to the outer activity.
         */
        public final BlobHtmlActivity activity = BlobHtmlActivity.this;
        public RecordingCallbacks listener;

        @Override
        public void restartBlob() {
            runOnUiThread(new RecreateRunnable(this));
        }

        @Override
        public ReaderJsBridge.RecordingToken getRecordingToken() {
            // Created on first request and then returned for every later call.
            if (listener == null) {
                listener = new RecordingCallbacks();
            }
            return listener;
        }

        @Override
        public void saveState(String state) {
            // Only kept in memory; it reaches the bundle in onSaveInstanceState unless a finish
            // was requested.
            polarState = state;
        }

        @Override
        public String loadState() {
            return polarState;
        }

        @Override
        public void closeBlob() {
            runOnUiThread(new FinishRunnable(this));
        }

        @Override
        public void showCaption(String text) {
            runOnUiThread(new SetTextTask(this, text));
        }

        @Override
        public void evaluateJs(String script) {
            runOnUiThread(new RunJavascriptTask(this, script));
        }

        @Override
        public void hideButton(String id) {
            runOnUiThread(new HideViewTask(this, id));
        }

        @Override
        public void showButton(String id) {
            runOnUiThread(new ShowViewTask(this, id));
        }

        @Override
        public void setPositionCount(int count) {
            runOnUiThread(new ForwardPageTask(this, count));
        }

        @Override
        public void setPosition(int index) {
            runOnUiThread(new ShowPageTask(this, index));
        }

        @Override
        public void playAudio(String asset) {
            runOnUiThread(new PlayAudioTask(this, asset));
        }

        @Override
        public void prepareLongAudio(String name, AudioController.PlaybackCallback callback) {
            TrackingCallback trackingCallback = new TrackingCallback(this, callback);

            // The resume position is read on the calling thread before the load is posted; it is 0
            // when nothing is stored.
            double startPosition = getStoredAudioPosition(BlobHtmlActivity.this, name);
            runOnUiThread(new LoadAudioRunnable(this, name, trackingCallback, startPosition));
        }

        @Override
        public void continueLongAudio(String name) {
            runOnUiThread(new PlayRunnable(this, name));
        }

        /**
         * Deliberately does nothing.
         */
        @Override
        public void highlightButton(String tag, boolean highlight) {
        }

        @Override
        public void playLongAudioFrom(String name, double pos) {
            runOnUiThread(new SeekRunnable(this, name, pos));
        }

        /**
         * Runs on the UI thread, as the tasks that load, play and seek tracks do; clearing
         * currentPlayer keeps a paused track from being treated as the one playing.
         */
        @Override
        public void pauseLongAudio(String name) {
            runOnUiThread(() -> {
                AudioPlayer ap = audioController.players.get(name);
                if (ap != null) {
                    ap.pause();
                    if (ap == audioController.currentPlayer) {
                        audioController.currentPlayer = null;
                    }
                }
            });
        }

        @Override
        public void releaseLongAudio(String name) {
            runOnUiThread(() -> stopAudio(name));
        }

        @Override
        public AudioPlayer.PlaybackState queryLongAudioState(String name) {
            // Answered directly on the calling thread rather than posted to the UI thread.
            return audioController.getState(name);
        }

        @Override
        public void cancelAudio() {
            runOnUiThread(new InitPlaybackTask(this));
        }

        @Override
        public void markTaskDone() {
            // markTaskDone, recordAssessment and saveSelfEvaluation also call straight through
            // without posting.
            finishTask();
        }

        @Override
        public void recordAssessment(int score, int maxScore) {
            recordScore(score, maxScore);
        }

        @Override
        public void saveSelfEvaluation(int score, int maxScore) {
            submitScore(score, maxScore);
        }
    }

    /**
     * Each callback returns early while the activity is finishing or a finish was requested, so no
     * events reach a page that is being torn down.
     */
    public class AudioCallbacks implements AudioController.PlaybackListener, AudioController.RecordingCallback {
        @Override
        public void onAudioFinished() {
            if (BlobHtmlActivity.this.isFinishing() || BlobHtmlActivity.this.finishRequested) {
                return;
            }
            webView.dispatchEvent("audio-finished");
        }

        @Override
        public void onRecordingFinished() {
            if (BlobHtmlActivity.this.isFinishing() || BlobHtmlActivity.this.finishRequested) {
                return;
            }

            // Only this callback also checks webView for null before dispatching.
            if (webView != null) {
                webView.dispatchEvent("recording-finished");
            }
        }

        @Override
        public void onAudioInterrupted() {
            if (BlobHtmlActivity.this.isFinishing() || BlobHtmlActivity.this.finishRequested) {
                return;
            }
            webView.dispatchEvent("audio-interrupted");
        }
    }

    /**
     * Recording calls from the page; like the host calls they are posted to the UI thread, and
     * recording starts only once RECORD_AUDIO is granted.
     */
    public class RecordingCallbacks implements ReaderJsBridge.RecordingToken {
        /**
         * Gives the recording tasks built with this object access to the outer activity.
         */
        public final BlobHtmlActivity activity = BlobHtmlActivity.this;

        public void cancelRecording() {
            runOnUiThread(new CancelRecordingTask(this));
        }

        public void stopRecording() {
            runOnUiThread(new StopRecordingTask(this));
        }

        public void startRecording(String name) {
            runOnUiThread(new StartRecordingTask(this, name));
        }

        public void playRecording(String name) {
            runOnUiThread(new PlayRecordingTask(this, name));
        }

        public boolean isRecordingAvailable(String name) {
            // Runs on the calling thread and looks in the publication's recordings directory.
            return audioController.recorder.hasRecording(getPublicationContext().getRecordingsDirectory(), name);
        }
    }

    /**
     * Finds the saved resume position for a long audio track, in seconds or whatever unit the
     * player reports. With a session, the "blb:<id>:_audio_<name>" key is mapped through
     * historicKeys to a stored-text name. Without one, the bridge entry "_audio_<name>" in the
     * "blob" store is used. For example, a stored "12.5" returns 12.5, while a missing value or
     * "abc" returns 0.
     */
    public static double getStoredAudioPosition(BlobHtmlActivity activity, String name) {
        String positionValue;
        if (activity.hasSession()) {
            String dbName = activity.getStoredAudioValue(name);
            if (dbName != null) {
                positionValue = StoredTextTable.getText(activity.getSettings().publicationCode, dbName);
            } else {
                positionValue = null;
            }
        } else {
            positionValue = activity.jsInterface.getData("blob", "_audio_" + name);
        }
        if (positionValue != null) {
            try {
                return Double.parseDouble(positionValue);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    @Override
    public void resetLinkGuard() {
        linkOpened = false;
        if (webView != null) {
            webView.dispatchEvent("closed-blob");
        }
    }

    public final boolean hasSession() {
        // A session exists exactly when the settings carry non-null keys.
        return getSettings().keys != null;
    }

    public final String getStoredAudioValue(String name) {
        // For example, blob id b7 and name intro give "blb:b7:_audio_intro". A null historicKeys
        // map yields null, which callers treat as nothing stored.
        String key = String.format("blb:%s:_audio_%s", blob.id, name);
        Map<String, String> historicKeys = getSettings().historicKeys;
        return historicKeys == null ? null : historicKeys.get(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            polarState = savedInstanceState.getString("polar_state");
            ArrayList<String> tokens = savedInstanceState.getStringArrayList("long_audio_tokens");
            if (tokens != null) {
                longAudioTokens.addAll(tokens);
            }
        }
        buttonBar = findViewById(R.id.blob_button_bar);
        caption = findViewById(R.id.blob_caption);
        webView = findViewById(R.id.blob_html_webview);

        // A view tag of "USES_VIEWPORT" selects viewport mode: wide viewport plus overview mode
        // here, and a rewritten viewport meta further down.
        Object sizeMode = webView.getTag();
        if ("USES_VIEWPORT".equals(sizeMode)) {
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
        webView.setOnBearLinkFollowedListener(this);

        // One controller is shared by the whole process; it is created with the first such
        // activity and reused after that.
        if (AudioController.instance == null) {
            AudioController.instance = new AudioController(this);
        }
        audioController = AudioController.instance;
        audioCallbacks = new AudioCallbacks();

        JsBridgeCallbacks bridgeCallbacks = new JsBridgeCallbacks();
        ReaderJsBridge bridge = new ReaderJsBridge(bridgeCallbacks, webView.getContext(), getSettings(), blob, null);
        // The page reaches the bridge as window.polar; jsInterface is also used to store resume
        // positions when there is no session.
        webView.addJavascriptInterface(bridge, "polar");
        jsInterface = bridge;

        String url = getPublicationContext().toUrl(blob.getBlobPath());
        webView.loadUrl(url);
        // In viewport mode on API 19 and later, the blob's HTML is read and its viewport is
        // rewritten before loading. It is loaded with the blob URL as base, so relative asset
        // paths still resolve.
        if ("USES_VIEWPORT".equals(sizeMode) && Build.VERSION.SDK_INT >= 19) {
            String html;
            try {
                html = ReaderUtils.readStream(getPublicationContext().openStream(blob.getBlobPath()));
            } catch (IOException e) {
                e.printStackTrace();
                webView.loadUrl(url);
                findViewById(R.id.blob_btn_close).setOnClickListener(this);
                bindTaggedButtons(buttonBar);
                return;
            }

            // Replace the fixed tiny scale with a non-scalable viewport
            final String from = "width=600,initial-scale=0.1,maximum-scale=0.1";
            final String to = "width=600,user-scalable=no";
            // Only this exact string is replaced; HTML without it is loaded unchanged.
            html = html.replace(from, to);
            webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
        } else {
            webView.loadUrl(url);
        }

        findViewById(R.id.blob_btn_close).setOnClickListener(this);
        bindTaggedButtons(buttonBar);
    }

    /**
     * Walks the view tree recursively and gives every tagged view one shared listener that sends
     * the view's tag to the page as an event. Recursion happens before the skip checks, so
     * children of a skipped group are still visited. For example, a button tagged "next"
     * dispatches "next".
     */
    public final void bindTaggedButtons(ViewGroup parent) {
        TagClickListener listener = new TagClickListener();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                bindTaggedButtons((ViewGroup) child);
            }
            if (child.getId() == R.id.blob_btn_close || child.getId() == R.id.blob_html_webview || child.getId() == R.id.blob_position_row) {
                continue;
            }
            if (child.getTag() == null) {
                continue;
            }
            child.setOnClickListener(listener);
        }
    }

    @Override
    public boolean isOrientationLocked() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RECORD:
                if (pendingRecordingToken != null) {
                    // If permission is granted, recording starts for the pending name. A denial or
                    // an empty result array sends "recording-finished" so the page stops waiting.
                    // Other request codes are ignored.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        audioController.startRecording(getPublicationContext(), pendingRecordingToken, audioCallbacks);
                    } else {
                        webView.dispatchEvent("recording-finished");
                    }
                }
                pendingRecordingToken = null;
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback and recording are always stopped, but the current sound is kept through
        // configuration changes.
        audioController.stopPlayback(null);
        audioController.recorder.stopRecording();
        if (!isChangingConfigurations()) {
            audioController.stopCurrent();
        }
        // Stop looping sound. MediaPlayer object can no longer be reused, and lots of native resources are freed.
        if (isFinishing() || finishRequested) {
            // Releasing each long track here also saves its resume position through stopAudio.
            for (String name : longAudioTokens) {
                stopAudio(name);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After a finish request nothing is saved, so any recreation starts with fresh state.
        if (!finishRequested) {
            outState.putString("polar_state", polarState);
            outState.putStringArrayList("long_audio_tokens", new ArrayList<>(longAudioTokens));
        }
    }

    /**
     * First saves or clears the resume position, then frees the player. A track that has not
     * finished has its position stored, for example "42.0". A finished track has its stored value
     * removed. The player is then paused, reset, released and removed from the map, and
     * currentPlayer is cleared if it was this player. Expects getState to return a non-null state.
     */
    public final void stopAudio(String name) {
        AudioPlayer.PlaybackState state = audioController.getState(name);
        if (state.name != null) {
            if (!"finished".equals(state.status)) {
                // Need to remember and resume. Do persist to disk if a session key is present.
                String audioName = state.name;
                double value = state.position;
                if (hasSession()) {
                    String dbName = getStoredAudioValue(audioName);
                    if (dbName != null) {
                        StoredTextTable.saveText(getSettings().publicationCode, dbName, Double.toString(value), false);
                    }
                } else {
                    jsInterface.setData("blob", "_audio_" + audioName, Double.toString(value));
                }
            } else {
                // Remove resume value.
                String audioName = state.name;
                if (hasSession()) {
                    String dbName = getStoredAudioValue(audioName);
                    if (dbName != null) {
                        // Saving null is how the session-backed value is removed.
                        StoredTextTable.saveText(getSettings().publicationCode, dbName, null, false);
                    }
                } else {
                    jsInterface.delData("blob", "_audio_" + audioName);
                }
            }
        }
        AudioPlayer ap = audioController.players.get(name);
        if (ap != null) {
            if (ap == audioController.currentPlayer) {
                audioController.currentPlayer = null;
            }
            ap.pause();
            ap.player.reset();
            ap.player.release();
            audioController.players.remove(name);
        }
    }

    /**
     * Assumes every bound view's tag is a String, since the tag is cast before dispatching.
     */
    private class TagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (webView != null) {
                String tag = (String) v.getTag();
                webView.dispatchEvent(tag);
            }
        }
    }
}
