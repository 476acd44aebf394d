/*
 * Runs one login request on a background thread and hands the outcome to a listener on the UI
 * thread. The caller sets endpoint, credentials, listener, sendDeviceInfo and errorResId before
 * execution. doInBackground posts them through ApiClient, parses the reply into bypass, token,
 * userIdentifier or errorMessage, and returns whether the login succeeded. onPostExecute then
 * reads those same fields, so they carry the state from the background step to the UI step.
 */
package app.account.purchase;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.velteza.wps.R;

/**
 * Sends the login credentials to the server and reports the token, or an error message, to the
 * listener.
 *
 * The server replies with application/json: {"success":true,"token":…,"user_identifier":…} (with
 * "bypass":true and no token for a bypass grant), or {"success":false} when it rejects the login.
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {

    public String endpoint;
    public LoginCredentials credentials;
    public ResultListener listener;
    public boolean sendDeviceInfo;
    /**
     * String resource shown when the server answers success false; context.getString resolves it,
     * so it must name an existing string.
     */
    public int errorResId;

    /**
     * Outputs written by doInBackground and read by onPostExecute; on failure only errorMessage is
     * set.
     */
    public boolean bypass;
    public String token;
    public String userIdentifier;
    public String errorMessage;

    public LoginTask() {
        super();
    }

    @Override
    public Boolean doInBackground(Void... params) {

        BearApplication context = BearApplication.instance;

        List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
        queryParams.add(new Pair<String, String>("email", credentials.email));
        queryParams.add(new Pair<String, String>("password", credentials.password));
        // The device is described only when asked for.
        if (sendDeviceInfo) {
            queryParams.add(new Pair<String, String>("device_id", ReaderUtils.getDeviceId(context)));
            queryParams.add(new Pair<String, String>("device_info", ReaderUtils.getDeviceInfo()));
        }

        ApiClient.ApiResponse apiResponse;
        try {
            apiResponse = ApiClient.post(endpoint, queryParams);
        } catch (IOException e) {
            // A null exception message is replaced by a fixed text, so this path never hands the
            // listener a null error.
            errorMessage = e.getMessage();
            if (null == errorMessage) {
                errorMessage = "An unidentified error occurred";
            }
            return false;
        }

        // Only an exact "application/json" content type is parsed; a type carrying parameters such
        // as a charset falls through to the plain-text branch.
        if ("application/json".equals(apiResponse.contentType)) {
            try {
                JSONObject responseObject = new JSONObject(apiResponse.body);
                // A missing "success" key makes getBoolean throw, so such a reply is reported as
                // an invalid server response.
                if (!responseObject.getBoolean("success")) {
                    errorMessage = context.getString(errorResId);
                    return false;
                }
                bypass = responseObject.optBoolean("bypass", false);
                // A bypass grant leaves token null; otherwise a missing token throws and the reply
                // counts as invalid.
                token = bypass ? null : responseObject.getString("token");
                // The null fallback leaves userIdentifier null when the key is absent.
                userIdentifier = responseObject.optString("user_identifier", null);
                return true;
            } catch (JSONException e) {
                errorMessage = context.getString(R.string.error_mobapi_server_invalid);
                return false;
            }
        }
        // Not a JSON response: a plain-text error starts with "ERROR"
        if (apiResponse.firstLine != null && apiResponse.firstLine.startsWith("ERROR")) {
            errorMessage = context.getString(R.string.error_mobapi_server_error);
        } else {
            errorMessage = context.getString(R.string.error_mobapi_server_invalid);
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Without a listener the result is dropped.
        if (null != listener) {
            if (result) {
                listener.onLoginSucceeded(bypass, token, userIdentifier);
            } else {
                listener.onLoginFailed(errorMessage);
            }
        }
    }
}
