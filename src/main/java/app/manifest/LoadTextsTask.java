/*
 * Loads stored texts for a JSON array of keys off the main thread and hands them to the page's
 * listTextsResponse function with the callback id. The keys are parsed first and every key is
 * preset to JSON null. The rows found in StoredTextTable then overwrite those entries.
 */
package app.manifest;

import android.os.AsyncTask;

import app.data.sync.StoredTextTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadTextsTask extends AsyncTask<Void, Void, String> {
    public final ReaderJsBridge reader;
    public final String idsJson;
    public final String callbackId;

    public LoadTextsTask(ReaderJsBridge reader, String idsJson, String callbackId) {
        this.reader = reader;
        this.idsJson = idsJson;
        this.callbackId = callbackId;
    }

    @Override
    public String doInBackground(Void... params) {
        ArrayList<String> keys;
        try {
            JSONArray keysJson = new JSONArray(idsJson);
            int n = keysJson.length();
            keys = new ArrayList<String>(1 + n);
            for (int i = 0; i < n; i++) {
                keys.add(keysJson.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed id list is answered with an empty object instead of ending the task with
            // an error.
            return "{}";
        }

        // Presetting null means a key with no row, or with an empty value, still appears in the
        // reply; for example ids ["a","b"] with only a stored as x gives {"a":"x","b":null}.
        JSONObject data = new JSONObject();

        for (String key : keys) {
            try {
                data.put(key, JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (StoredTextTable.StoredText text : StoredTextTable.queryTextsByKeys(ReaderJsBridge.publicationCodeOf(reader), keys)) {
            if (text.value != null && !text.value.isEmpty()) {
                try {
                    data.put(text.key, text.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data.toString();
    }

    @Override
    public void onPostExecute(String result) {
        String script = "window.polar.listTextsResponse(" + JSONObject.quote(callbackId) + "," + result + ")";
        reader.host.evaluateJs(script);
    }
}
