package app.account.purchase;

import android.os.AsyncTask;
import android.util.Pair;

import app.reader.ui.MessageDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

/**
 * Loads the user's publication list in the background and delivers it to the library screen on the
 * UI thread. doInBackground checks the login, posts token, app version and platform to
 * list-publications, and turns each entry of the JSON publications array into a
 * PublicationSummary; onPostExecute passes the list to the callback or decides whether to show an
 * error dialog.
 */
public class PublicationListTask extends AsyncTask<Void, Integer, PublicationListResult> {

    public PublicationListener listener;
    /**
     * Passed to every PublicationSummary, where it decides whether purchasability is read.
     */
    public boolean includePurchasable;

    public PublicationListTask(boolean includePurchasable, PublicationListener listener) {
        super();
        this.listener = listener;
        this.includePurchasable = includePurchasable;
    }

    @Override
    public PublicationListResult doInBackground(Void... params) {

        BearApplication context = BearApplication.instance;

        if (!ReaderUtils.isLoggedIn(context)) {
            return PublicationListResult.failure(
                        context.getString(R.string.error_mobapi_authentication_missing));
        }

        List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
        queryParams.add(new Pair<String, String>("token", ReaderUtils.getAuthToken(context)));
        // The app version comes from an integer resource and is sent as decimal text.
        queryParams.add(new Pair<String, String>("app_version",
                        Integer.toString(context.getResources().getInteger(R.integer.app_version))));
        queryParams.add(new Pair<String, String>("platform", "a"));

        String errorMessage;

        ApiClient.ApiResponse apiResponse;
        try {
            apiResponse = ApiClient.post("list-publications", queryParams);
        } catch (IOException e) {
            errorMessage = e.getMessage();

            String logMessage = "Error getting publication list: " + errorMessage;

            // An IOException without a message gets a fixed fallback text.
            if (null == errorMessage) {
                errorMessage = "An unidentified error occurred";
            }
            return PublicationListResult.failure(errorMessage);
        }

        if ("application/json".equals(apiResponse.contentType)) {
            try {
                List<PublicationSummary> publications = new ArrayList<PublicationSummary>();
                JSONObject responseObject = new JSONObject(apiResponse.body);
                JSONArray publicationList = responseObject.getJSONArray("publications");
                // Any malformed item throws JSONException and fails the whole list; no partial
                // list is returned.
                for (int i = 0; i < publicationList.length(); i++) {
                    JSONObject item = publicationList.getJSONObject(i);
                    publications.add(new PublicationSummary(item, includePurchasable));
                }
                return new PublicationListResult(true, publications, null);
            } catch (JSONException e) {

                new StringBuilder().append("Error parsing publication list: ").append(e.getMessage()).toString();

                errorMessage = context
                        .getString(R.string.error_mobapi_invalid_publication_list);

                return PublicationListResult.failure(errorMessage);
            }
        }
        // Not a JSON response: a plain-text error starts with "ERROR"
        if (apiResponse.firstLine.startsWith("ERROR")) {
            return PublicationListResult.failure(context
                        .getString(R.string.error_mobapi_server_error));
        }

        return PublicationListResult.failure(
                        context.getString(R.string.error_mobapi_server_invalid));
    }

    @Override
    public void onPostExecute(final PublicationListResult result) {

        new StringBuilder().append("get-available-publications returned ").append(result.success).toString();

        // A null listener drops the result; otherwise it must be a PublicationsCallback.
        if (null != listener) {
            if (result.success) {
                ((PublicationListActivity.PublicationsCallback) listener).updatePublications(result.publications);
            } else {
                PublicationListActivity.PublicationsCallback callback =
                        (PublicationListActivity.PublicationsCallback) listener;
                // Failures stay silent while the list already has entries, unless the callback
                // asks to see every error.
                if (callback.alwaysShowErrors
                        || callback.activity.adapter.getCount() == 0) {
                    PublicationListActivity activity = callback.activity;
                    MessageDialogFragment.show(activity,
                            activity.getString(activity.adapter.getCount() == 0
                                    ? R.string.error_title_library_load_failed
                                    : R.string.error_title_library_refresh_failed),
                            result.errorMessage);
                }
            }
        }
    }
}
