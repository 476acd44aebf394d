/*
 * Calls the reader's JavaScript bridge the way a page script would and reads its answers back. The
 * bridge is taken from a WebView under the name polar. It answers by loading a javascript: URL
 * that calls a response function with the callback name and a JSON object, which reply() parses.
 * The tests cover saving and listing texts, moving a text from shared preferences into the
 * database, quiz scores and task statuses, and self-evaluation ratings. page, polar, openBlob and
 * reply are public so other tests can reuse them.
 */
package app.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/** A page or blob of the test publication keeps its data through the "polar" bridge, as its script calls it. */
public class ReaderJsBridgeTest extends AppTest {

    /**
     * Each test starts with a signed-in pupil, testpub installed and the reader open on it.
     */
    private ReaderActivity reader() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    public static WebView page(ReaderActivity reader, int position) {
        // The pager is moved first so the adapter has a WebView at that position.
        reader.getPageFragment().pager.setCurrentItem(position);
        return reader.getPageFragment().adapter.webViewAt(position);
    }

    public static ReaderJsBridge polar(WebView view) {
        return (ReaderJsBridge) shadowOf(view).getJavascriptInterface("polar");
    }

    /** The blob screen the tapped link opens from the page, as the system starts it. */
    public static BlobHtmlActivity openBlob(ReaderActivity reader, String id) {
        WebView page = page(reader, 0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bear://" + id);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        return Robolectric.buildActivity(BlobHtmlActivity.class, intent).setup().get();
    }

    /** The argument the page's response function got for the callback, its keys sorted. */
    public static String reply(WebView view, String function, String callback) {
        // For listTextsResponse with callback load, start is
        // javascript:window.polar.listTextsResponse("load", and the URL then ends with a closing
        // parenthesis.
        String start = "javascript:window.polar." + function + "(" + JSONObject.quote(callback) + ",";
        waitFor(function, () -> shadowOf(view).getLastLoadedUrl().startsWith(start));
        String url = shadowOf(view).getLastLoadedUrl();
        try {
            // The JSON is the text between start and the final character.
            JSONObject json = new JSONObject(url.substring(start.length(), url.length() - 1));
            // A TreeMap orders the keys, so toString gives a fixed form such as
            // {answer1=Forty-two, answer9=null}. A JSON null prints as null, and a nested object
            // prints as its JSON text.
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (String key : (Iterable<String>) json::keys) {
                sorted.put(key, json.get(key));
            }
            return sorted.toString();
        } catch (Exception e) {
            // A URL whose argument does not parse fails the test with the URL as the message.
            throw new AssertionError(url, e);
        }
    }

    @Test
    public void pageSavesLoadsListsAndRemovesItsTexts() throws Exception {
        WebView page = page(reader(), 1);
        ReaderJsBridge polar = polar(page);
        polar.saveSyncedText("answer1", "Forty-two");
        polar.saveLocalText("answer2", "draft");
        polar.saveLocalText("other", "elsewhere");
        // A key that was never saved comes back with a null value.
        polar.nativeLoadTexts("[\"answer1\",\"answer9\"]", "load");
        assertEquals("{answer1=Forty-two, answer9=null}", reply(page, "listTextsResponse", "load"));
        // Listing by the prefix answer returns both synced and local texts and leaves out other.
        polar.nativeListTexts("answer", "list");
        assertEquals("{answer1=Forty-two, answer2=draft}", reply(page, "listTextsResponse", "list"));

        // Saving an empty text removes it.
        polar.saveSyncedText("answer1", "");
        polar.nativeListTexts("answer", "again");
        assertEquals("{answer2=draft}", reply(page, "listTextsResponse", "again"));
    }

    @Test
    public void textKeptUnderItsOlderKeyIsMovedIntoTheDatabase() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences("reader", Context.MODE_PRIVATE);
        // The text is stored in the reader's shared preferences under the older key form.
        preferences.edit().putString("testpub:blb:ch1-quiz:answer1", "Old answer").commit();
        WebView page = page(reader(), 0);
        polar(page).nativeLoadTexts("[\"answer1\"]", "old");
        assertEquals("{answer1=Old answer}", reply(page, "listTextsResponse", "old"));
        // The load both returns the old text and removes it from the preferences.
        assertFalse(preferences.contains("testpub:blb:ch1-quiz:answer1"));
    }

    @Test
    public void quizScoresAndTaskStatusesAreAnsweredToThePage() throws Exception {
        BlobHtmlActivity quiz = openBlob(reader(), "ch1-quiz");
        ReaderJsBridge polar = polar(quiz.webView);
        // After two attempts, at 7 of 10 and 5 of 10, the test expects ch1-quiz to report one
        // attempt with a score of 70, and a quiz never taken to report only zero attempts.
        polar.recordAssessment(7, 10);
        polar.recordAssessment(5, 10);
        polar.markTaskAsDone();

        polar.nativeGetQuizScores("[\"ch1-quiz\",\"ch2-quiz\"]", "scores");
        assertEquals("{ch1-quiz={\"attempts\":1,\"score\":70}, ch2-quiz={\"attempts\":0}}",
                reply(quiz.webView, "getQuizScoresResponse", "scores"));
        // Marking the blob's task as done sets ch1-task1 only.
        polar.nativeGetTaskStatuses("[\"ch1-task1\",\"ch1-task2\"]", "tasks");
        assertEquals("{ch1-task1=true, ch1-task2=false}", reply(quiz.webView, "getTaskStatusesResponse", "tasks"));
    }

    @Test
    public void selfEvaluationRatingsAreSavedAndReadBack() throws Exception {
        ReaderActivity reader = reader();
        ReaderJsBridge polar = polar(page(reader, 2));
        // Statement 1 is rated twice, and the later rating of 5 replaces the 4.
        polar.recordSelfEvaluationResponse(1, 4);
        polar.recordSelfEvaluationResponse(2, 2);
        polar.recordSelfEvaluationResponse(1, 5);

        // Another page of the chapter reads them; a page of the next chapter has none.
        WebView page = page(reader, 0);
        polar(page).nativeRetrieveSelfEvaluationResponses("ratings");
        assertEquals("{1=5, 2=2}", reply(page, "retrieveSelfEvaluationJS", "ratings"));
        page = page(reader, 3);
        polar(page).nativeRetrieveSelfEvaluationResponses("none");
        assertEquals("{}", reply(page, "retrieveSelfEvaluationJS", "none"));
    }
}
