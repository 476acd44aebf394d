/*
 * Exposes native functions to JavaScript in the reader's web view and sends replies back by
 * evaluating scripts. Most methods pass straight to the ReaderHost. Those needing a reply take a
 * callback id and later call a response function on the page with the quoted id and a JSON
 * payload, either directly or from an AsyncTask that reads the database off the calling thread.
 * Key-value data is kept in the shared "reader" preferences, with names prefixed by pathFor
 * according to scope, so the same key in different chapters, pages or blobs does not collide.
 */
package app.manifest;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import app.audio.AudioController;
import app.audio.AudioPlayer;
import app.data.sync.SelfEvaluationTable;
import app.data.sync.StoredTextTable;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class ReaderJsBridge {

    /**
     * Signals an unknown scope, or a scope whose chapter, page or blob is not set; callers catch
     * it and then do nothing or reply with empty data.
     */
    private final static class MissingDataException extends Exception {
    }

    /**
     * One preferences file is shared by every publication; the publication code at the start of
     * each name from pathFor keeps their entries apart.
     */
    public SharedPreferences preferences;
    public ReaderHost host;
    public String publicationCode;
    public Publication settings;
    /**
     * At most one of blob and page is set, depending on the constructor used; chapter is set by
     * either of those constructors.
     */
    public PublicationStructure.Content blob;
    public PublicationStructure chapter;
    public PublicationStructure.Page page;

    public ReaderJsBridge(ReaderHost host, Context context, Publication settings) {
        this.host = host;
        publicationCode = settings.publicationCode;
        this.settings = settings;
        // Mode 0 keeps the file private to the app.
        preferences = context.getSharedPreferences("reader", 0);
    }

    public ReaderJsBridge(ReaderHost host, Context context, Publication settings, PublicationStructure.Content blob, TaskStatusesTask statusTask) {
        this(host, context, settings);
        // chapter is taken from blob.structure, so a blob not added through addContent leaves it
        // null and the chapter scope unusable.
        this.chapter = blob.structure;
        this.blob = blob;
    }

    public ReaderJsBridge(ReaderHost host, Context context, Publication settings, PublicationStructure.Page page, TaskStatusesTask statusTask) {
        this(host, context, settings);
        // chapter is the page's publication structure, which pathFor uses for the chapter scope.
        this.chapter = page.publication;
        this.page = page;
    }

    @JavascriptInterface
    public void highlightButton(String button, boolean highlight) {
        // Methods from here on are called by page script; the plain ones forward their arguments
        // to the host unchanged.
        host.highlightButton(button, highlight);
    }

    @JavascriptInterface
    public void recordAssessment(int questions, int score) {
        host.recordAssessment(questions, score);
    }

    @JavascriptInterface
    public void saveState(String state) {
        host.saveState(state);
    }

    @JavascriptInterface
    public String loadState() {
        return host.loadState();
    }

    @JavascriptInterface
    public void setPositionCount(int count) {
        host.setPositionCount(count);
    }

    @JavascriptInterface
    public void setCurrentPosition(int position) {
        host.setPosition(position);
    }

    @JavascriptInterface
    public void markTaskAsDone() {
        host.markTaskDone();
    }

    @JavascriptInterface
    public void restartBlob() {
        host.restartBlob();
    }

    @JavascriptInterface
    public void closeBlob() {
        host.closeBlob();
    }

    @JavascriptInterface
    public void playAudio(String name) {
        host.playAudio(name);
    }

    @JavascriptInterface
    public void cancelAudio() {
        host.cancelAudio();
    }

    @JavascriptInterface
    public void showCaption(String text) {
        host.showCaption(text);
    }

    @JavascriptInterface
    public void hideButton(String name) {
        host.hideButton(name);
    }

    @JavascriptInterface
    public void showButton(String name) {
        host.showButton(name);
    }

    @JavascriptInterface
    public void nativePlayLongAudioFrom(String audioName, double position) {
        host.playLongAudioFrom(audioName, position);
    }

    @JavascriptInterface
    public String nativeQueryLongAudioState(String audioName) {
        // The returned state and its status must be non-null for the check below; a status of
        // invalid is sent with no position.
        AudioPlayer.PlaybackState state = host.queryLongAudioState(audioName);
        try {
            JSONObject data = new JSONObject();
            data.put("state", state.status);
            if (!state.status.equals("invalid")) {
                data.put("position", state.position);
            }
            return data.toString();
        } catch (JSONException e) {
        }
        // Reached only if building the JSON throws.
        return "{state:\"invalid\"}";
    }

    @JavascriptInterface
    public void nativePrepareLongAudio(String audioName, String callbackId) {
        // The reply comes later: the callback calls the page's prepareLongAudioResponse with this
        // callbackId.
        LongAudioCallback callback = new LongAudioCallback(this, callbackId);
        host.prepareLongAudio(audioName, callback);
    }

    @JavascriptInterface
    public void nativeContinueLongAudio(String audioName) {
        host.continueLongAudio(audioName);
    }

    @JavascriptInterface
    public void pauseLongAudio(String audioName) {
        host.pauseLongAudio(audioName);
    }

    @JavascriptInterface
    public void nativeReleaseLongAudio(String audioName) {
        host.releaseLongAudio(audioName);
    }

    @JavascriptInterface
    public boolean supportsCustomTabUrls() {
        // A fixed answer telling the page it may use custom tab URLs.
        return true;
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    @JavascriptInterface
    public void recordSelfEvaluationResponse(int index, int rating) {
        host.saveSelfEvaluation(index, rating);
    }

    @JavascriptInterface
    public void nativeRetrieveSelfEvaluationResponses(String callbackId) {
        // Reads the evaluations for this publication and chapter on the calling thread and replies
        // with statement number to rating, both as strings; statement 3 rated 4 gives {"3":"4"}.
        List<SelfEvaluationTable.EvaluationRecord> allResults = SelfEvaluationTable.getEvaluations(settings, chapter);
        // If building the object fails, the page still gets a reply, holding an empty object.
        String json = "{}";
        try {
            JSONObject jsonResponses = new JSONObject();
            for (SelfEvaluationTable.EvaluationRecord result : allResults) {
                jsonResponses.put(String.valueOf(result.statementNumber), String.valueOf(result.rating));
            }
            json = jsonResponses.toString();
        } catch (JSONException e) {
        }
        String script = "window.polar.retrieveSelfEvaluationJS(" + JSONObject.quote(callbackId) + "," + json + ")";
        host.evaluateJs(script);
    }

    @JavascriptInterface
    public boolean recordingIsImplemented() {
        return true;
    }

    @JavascriptInterface
    public void cancelRecording() {
        // Each recording call needs the host's token to be a BlobHtmlActivity.RecordingCallbacks;
        // with no token it does nothing.
        RecordingToken token = host.getRecordingToken();
        if (token != null) {
            ((BlobHtmlActivity.RecordingCallbacks) token).cancelRecording();
        }
    }

    @JavascriptInterface
    public void stopRecording() {
        RecordingToken token = host.getRecordingToken();
        if (token != null) {
            ((BlobHtmlActivity.RecordingCallbacks) token).stopRecording();
        }
    }

    @JavascriptInterface
    public void startRecording(String audioName) {
        RecordingToken token = host.getRecordingToken();
        if (token != null) {
            ((BlobHtmlActivity.RecordingCallbacks) token).startRecording(audioName);
        }
    }

    @JavascriptInterface
    public void playRecording(String audioName) {
        RecordingToken token = host.getRecordingToken();
        if (token != null) {
            ((BlobHtmlActivity.RecordingCallbacks) token).playRecording(audioName);
        }
    }

    @JavascriptInterface
    public void nativeRecordingIsAvailable(String audioName, String callbackId) {
        RecordingToken token = host.getRecordingToken();
        // With no token the page gets no reply for this callback id.
        if (token != null) {
            boolean hasRecording = ((BlobHtmlActivity.RecordingCallbacks) token).isRecordingAvailable(audioName);
            String script = "window.polar.recordingIsAvailableResponse(" + JSONObject.quote(callbackId) + ", " + (hasRecording ? "true" : "false") + ")";
            host.evaluateJs(script);
        }
    }

    @JavascriptInterface
    public void nativeGetQuizScores(String puzzleIds, String callbackId) {
        // The JSON array of puzzle ids is parsed and scored in QuizScoresTask, which replies
        // through getQuizScoresResponse.
        QuizScoresTask task = new QuizScoresTask(this, callbackId);
        task.execute(puzzleIds);
    }

    @JavascriptInterface
    public void nativeGetTaskStatuses(String taskIds, String callbackId) {
        TaskStatusesTask task = new TaskStatusesTask(this, callbackId);
        // The ids travel as the single element of the task's parameter array.
        task.execute(new String[]{taskIds});
    }

    @JavascriptInterface
    public void saveSyncedText(String name, String value) {
        // The last argument marks the text as synced; saveLocalText passes false for the same
        // table.
        StoredTextTable.saveText(publicationCode, name, value, true);
    }

    @JavascriptInterface
    public void saveLocalText(String name, String value) {
        StoredTextTable.saveText(publicationCode, name, value, false);
    }

    @JavascriptInterface
    public void nativeLoadTexts(String ids, String callbackId) {
        // ids is a JSON array of keys; LoadTextsTask builds the reply on a background thread.
        LoadTextsTask loadTextsTask = new LoadTextsTask(this, ids, callbackId);
        loadTextsTask.execute();
    }

    @JavascriptInterface
    public void nativeListTexts(String prefix, String callbackId) {
        ListTextsTask listTextsTask = new ListTextsTask(this, prefix, callbackId);
        listTextsTask.execute();
    }

    @JavascriptInterface
    public void nativeGetData(String scope, String key, String callbackId) {
        String value = getData(scope, key);
        // A missing value is sent as JavaScript undefined rather than null or an empty string, and
        // a present value is quoted as a JSON string.
        String script = value == null ? "window.polar.getDataResponse(" + JSONObject.quote(callbackId) + ", undefined)"
                : "window.polar.getDataResponse(" + JSONObject.quote(callbackId) + ", " + JSONObject.quote(value) + ")";
        host.evaluateJs(script);
    }

    @JavascriptInterface
    public void setData(String scope, String key, String value) {
        try {
            // An unknown scope, or one whose item is not set, makes the write a silent no-op;
            // commit writes before returning, on the calling thread.
            String name = pathFor(scope).concat(key);
            preferences.edit().putString(name, value).commit();
        } catch (MissingDataException e) {
        }
    }

    @JavascriptInterface
    public void delData(String scope, String key) {
        try {
            // Removal builds the same name as setData, so scope and key must match the write.
            String name = pathFor(scope).concat(key);
            preferences.edit().remove(name).commit();
        } catch (MissingDataException e) {
        }
    }

    @JavascriptInterface
    public void nativeListData(String scope, String key, String callbackId) {
        String jsonData = "{}";
        try {
            JSONObject dataObj = new JSONObject();
            // Names are matched by prefix and listed without the scope path; with code p in
            // publication scope and key notes, the stored name p:pub::notes/1 is listed as
            // notes/1.
            String path = pathFor(scope);
            String keyStart = path + key;
            int pathLen = path.length();
            Map<String, ?> dataMap = preferences.getAll();
            for (String name : dataMap.keySet()) {
                if (name.startsWith(keyStart)) {
                    try {
                        dataObj.put(name.substring(pathLen), preferences.getString(name, null));
                    } catch (JSONException e) {
                    }
                }
            }
            jsonData = dataObj.toString();
        } catch (MissingDataException err) {
        }
        // An unusable scope still gets a reply, holding an empty object.
        String script = "window.polar.listDataResponse(" + JSONObject.quote(callbackId) + ", " + jsonData + ")";
        host.evaluateJs(script);
    }

    //region UTILITIES
    public static Publication configOf(ReaderJsBridge reader) {
        // Used by QuizScoresTask to read the bridge's settings.
        return reader.settings;
    }

    public static String publicationCodeOf(ReaderJsBridge reader) {
        // Used by the text tasks to scope their queries to this publication.
        return reader.publicationCode;
    }

    /**
     * Returns null both for a missing key and for an unusable scope, so callers cannot tell the
     * two apart.
     */
    public String getData(String scope, String key) {
        String value = null;
        try {
            String name = pathFor(scope).concat(key);
            value = preferences.getString(name, null);
        } catch (MissingDataException e) {
        }
        return value;
    }

    /**
     * Builds a name prefix from the publication code, a three-letter scope tag and the item's id,
     * each followed by a colon; code p in page scope with page id 7 gives p:pge:7:. scope must be
     * non-null.
     */
    public final String pathFor(String scope) throws MissingDataException {
        if (scope.equals("chapter")) {
            if (chapter == null) {
                throw new MissingDataException();
            }
            return String.format("%s:chp:%s:", publicationCode, chapter.identifier);
        }
        // The chunk scope is keyed by the name of the page's chapter, so all pages of one chapter
        // share it.
        if (scope.equals("chunk")) {
            if (page == null) {
                throw new MissingDataException();
            }
            return String.format("%s:chn:%s:", publicationCode, page.chapter.name);
        }
        if (scope.equals("page")) {
            if (page == null) {
                throw new MissingDataException();
            }
            return String.format("%s:pge:%s:", publicationCode, page.pageId);
        }
        if (scope.equals("blob")) {
            if (blob == null) {
                throw new MissingDataException();
            }
            // The blob scope is keyed by the blob's id.
            return String.format("%s:blb:%s:", publicationCode, blob.id);
        }
        if (scope.equals("publication")) {
            // The publication scope has an empty id, giving p:pub:: for code p.
            return String.format("%s:pub::", publicationCode);
        }
        // Any other scope string is rejected the same way as a missing item.
        throw new MissingDataException();
    }

    public final String audioStateJson(boolean success, double length, String audioName) {
        try {
            JSONObject json = new JSONObject();
            json.put("success", success);
            // length and token are sent only on success, and the token is the audio name.
            if (success) {
                json.put("length", length);
                json.put("token", audioName);
            }
            return json.toString();
        } catch (JSONException e) {
        }
        // Reached only if building the JSON throws.
        return "{success:false}";
    }
    //endregion

    //region INTERFACES
    public interface RecordingToken {}

    /**
     * Everything the bridge needs from its screen: UI changes, audio, saved state, recording
     * access and running scripts.
     */
    public interface ReaderHost {
        void highlightButton(String name, boolean highlight);

        void recordAssessment(int questions, int score);

        void saveState(String state);

        void setPositionCount(int count);

        void setPosition(int position);

        void markTaskDone();

        void saveSelfEvaluation(int index, int rating);

        void restartBlob();

        void closeBlob();

        void playAudio(String name);

        void cancelAudio();

        void showCaption(String text);

        void hideButton(String name);

        void showButton(String name);

        void playLongAudioFrom(String audioName, double position);

        void prepareLongAudio(String audioName, AudioController.PlaybackCallback callback);

        void continueLongAudio(String audioName);

        void pauseLongAudio(String audioName);

        void releaseLongAudio(String audioName);

        AudioPlayer.PlaybackState queryLongAudioState(String audioName);

        /**
         * Runs a script in the page; every reply to a callback id goes through here.
         */
        void evaluateJs(String script);

        RecordingToken getRecordingToken();

        String loadState();
    }
    //endregion
}
