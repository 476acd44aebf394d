/*
 * Fetches a badge page URL for the logged-in user in the background, then opens it, or shows an
 * error dialog, on the UI thread. doInBackground checks the login, posts the auth token to
 * get-badge-url and parses the JSON reply into a BadgeResult; onPostExecute hands that result to
 * the activity behind the listener.
 */
package app.account.purchase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import app.reader.ui.MessageDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

public class BadgeUrlTask extends AsyncTask<Void, Integer, BadgeResult> {

    /**
     * When non-null, this must be a PublicationListActivity.BadgeCallback, since onPostExecute
     * casts it.
     */
    public BadgeListener listener;

    public BadgeUrlTask(BadgeListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public BadgeResult doInBackground(Void... params) {

        Context context = BearApplication.instance;

        // Without a login, no request is sent and a localized authentication error is returned.
        if (! ReaderUtils.isLoggedIn(context)) {
            return BadgeResult.failure(context.getString(R.string.error_mobapi_authentication_missing));
        }

        List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
        queryParams.add(new Pair<String, String>("token", ReaderUtils.getAuthToken(context)));

        String errorMessage;

        ApiClient.ApiResponse apiResponse;
        try {
            apiResponse = ApiClient.post("get-badge-url", queryParams);
        } catch (IOException e) {
            errorMessage = e.getMessage();

            String logMessage = "Error getting badge URL: " + errorMessage;

            // An IOException may carry no message, so a fixed fallback text keeps the dialog from
            // showing null.
            if (null == errorMessage) {
                errorMessage = "An unidentified error occurred";
            }
            return BadgeResult.failure(errorMessage);
        }

        // The content type must match application/json exactly; any other value, including one
        // with a charset parameter, falls through to the invalid-server message.
        if ("application/json".equals(apiResponse.contentType)) {

            JSONObject responseObject;
            try {
                responseObject = new JSONObject(apiResponse.body);

                // A missing success, url or error_message key raises JSONException and ends in the
                // same invalid-server message.
                boolean requestSucceeded = responseObject.getBoolean("success");
                if (requestSucceeded) {
                    String urlString = responseObject.getString("url");
                    Uri uri = Uri.parse(urlString);
                    return new BadgeResult(true, uri, null);
                }
                String errorMsg = responseObject.getString("error_message");

                String logMessage = "get-badge-url error response: " + errorMsg;

                return BadgeResult.failure(errorMsg);
            } catch (JSONException e) {
                new StringBuilder().append("Error get-badge-url response: ").append(e.getMessage()).toString();
                return BadgeResult.failure(context
                        .getString(R.string.error_mobapi_server_invalid));
            }
        }
        // Not a JSON response
        return BadgeResult.failure(context.getString(R.string.error_mobapi_server_invalid));
    }

    @Override
    public void onPostExecute(final BadgeResult result) {

        new StringBuilder().append("get-available-publications returned ").append(result.success).toString();

        // With no listener, the result is dropped.
        if (null != listener) {
            if (result.success) {
                ((PublicationListActivity.BadgeCallback) listener).activity
                        .startActivity(new Intent(Intent.ACTION_VIEW, result.uri));
            } else {
                PublicationListActivity activity = ((PublicationListActivity.BadgeCallback) listener).activity;
                MessageDialogFragment.show(activity,
                        activity.getString(R.string.error_title_badges_url), result.errorMessage);
            }
        }
    }
}
