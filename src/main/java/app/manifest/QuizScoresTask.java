/*
 * Looks up the latest attempt summary for each puzzle id in a JSON array, then replies to the
 * page's getQuizScoresResponse function with the callback id. Lookups run in doInBackground and
 * the script runs in onPostExecute.
 */
package app.manifest;

import android.os.AsyncTask;

import app.data.sync.PerformanceTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizScoresTask extends AsyncTask<String, Void, String> {
    public final ReaderJsBridge reader;
    public final String callbackId;

    public QuizScoresTask(ReaderJsBridge reader, String callbackId) {
        this.reader = reader;
        this.callbackId = callbackId;
    }

    @Override
    public String doInBackground(String... puzzleIdsArray) {
        JSONArray puzzleIds;
        JSONObject scores;
        try {
            // Only the first argument is read; an unparsable array gives an empty reply object.
            puzzleIds = new JSONArray(puzzleIdsArray[0]);
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
        scores = new JSONObject();
        for (int i = 0; i < puzzleIds.length(); i++) {
            try {
                String puzzleId = puzzleIds.getString(i);
                JSONObject score = new JSONObject();
                // A puzzle with no attempt gets attempts 0 and no score, as in
                // {"q1":{"attempts":0}}.
                PerformanceTable.AttemptSummary attempt = PerformanceTable.getLatestSummary(ReaderJsBridge.configOf(reader), puzzleId);
                if (attempt != null) {
                    score.put("attempts", attempt.count);
                    // Percentage of the maximum, for example 7 of 10 gives 70.0. A maxScore of
                    // zero gives no score, as its infinity or NaN is no JSON number.
                    if (attempt.maxScore != 0) {
                        score.put("score", attempt.score * 100.0f / attempt.maxScore);
                    }
                } else {
                    score.put("attempts", 0);
                }
                scores.put(puzzleId, score);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return scores.toString();
    }

    @Override
    public void onPostExecute(String result) {
        String script = "window.polar.getQuizScoresResponse(" + JSONObject.quote(callbackId) + "," + result + ")";
        reader.host.evaluateJs(script);
    }
}
