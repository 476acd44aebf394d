/*
 * Collects this publication's stored texts whose keys start with a prefix on a background thread,
 * then posts them back to the web page. doInBackground builds a JSON object of key to value.
 * onPostExecute then runs on the main thread and passes that object, with the quoted callback id,
 * to the page's listTextsResponse function through the bridge's host.
 */
package app.manifest;

import android.os.AsyncTask;

import app.data.sync.StoredTextTable;

import org.json.JSONException;
import org.json.JSONObject;

public class ListTextsTask extends AsyncTask<Void, Void, String> {
    public final ReaderJsBridge reader;
    public final String listPrefix;
    public final String callbackId;

    public ListTextsTask(ReaderJsBridge reader, String listPrefix, String callbackId) {
        this.reader = reader;
        this.listPrefix = listPrefix;
        this.callbackId = callbackId;
    }

    @Override
    public String doInBackground(Void... params) {
        JSONObject data = new JSONObject();
        for (StoredTextTable.StoredText text : StoredTextTable.getTextsByKeyPrefix(ReaderJsBridge.publicationCodeOf(reader), listPrefix)) {
            // Null or empty values are left out, so the page sees no key for them.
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
