/*
 * Takes a single JSON array string of task ids, maps each id to a completed flag read from
 * ProgressTable, and returns the map as JSON text. onPostExecute wraps that text with the quoted
 * callback id into a script, which the bridge's host evaluates. Only the first execute argument is
 * read.
 */
package app.manifest;

import android.os.AsyncTask;

import app.data.sync.ProgressTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the stored progress of each task id off the UI thread and answers the page through
 * window.polar.getTaskStatusesResponse.
 */
public class TaskStatusesTask extends AsyncTask<String, Void, String> {
    public final ReaderJsBridge reader;
    public final String callbackId;

    public TaskStatusesTask(ReaderJsBridge reader, String callbackId) {
        this.reader = reader;
        this.callbackId = callbackId;
    }

    @Override
    public String doInBackground(String... taskIdsArray) {
        JSONArray taskIds;
        JSONObject statuses;
        try {
            taskIds = new JSONArray(taskIdsArray[0]);
        } catch (JSONException e) {
            e.printStackTrace();
            // An id list that cannot be parsed still gets an answer, as an empty object.
            return "{}";
        }
        statuses = new JSONObject();
        for (int i = 0; i < taskIds.length(); i++) {
            try {
                // A failure on one entry is logged and skipped, so the other ids still get
                // statuses; for example, ["a","b"] with only "a" completed gives
                // {"a":true,"b":false}.
                String taskId = taskIds.getString(i);
                ProgressTable.ProgressRecord progress = ProgressTable.findProgress(ReaderJsBridge.configOf(reader), taskId);
                // Tasks with no stored progress are reported as not completed.
                statuses.put(taskId, progress != null && progress.completed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return statuses.toString();
    }

    @Override
    public void onPostExecute(String result) {
        // quote turns the callback id into a JavaScript string literal, while result goes in as is
        // because it is already JSON, giving window.polar.getTaskStatusesResponse("7",{"a":true}).
        String script = "window.polar.getTaskStatusesResponse(" + JSONObject.quote(callbackId) + "," + result + ")";
        reader.host.evaluateJs(script);
    }
}
