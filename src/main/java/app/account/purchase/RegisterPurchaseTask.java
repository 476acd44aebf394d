/*
 * Sends a store purchase to the server off the UI thread and turns the first line of the reply
 * into an ApiResult, which onPostExecute hands to the DownloadOptionsListener. Login is checked
 * first. Then the auth token, the purchase's original JSON and its signature are posted. A network
 * failure, an empty reply, an assignment prefix, a known error-code name and anything else each
 * map to their own result. The listener is called in both branches of onPostExecute, so it must be
 * non-null.
 */
package app.account.purchase;

import android.os.AsyncTask;
import android.util.Pair;

import app.billing.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Registers an in-app purchase with the server, which assigns the bought publication to the user.
 *
 * The first line of the reply is "ALREADYASSIGNED:<publication code>" or
 * "NEWLYASSIGNED:<publication code>" on success, or the name of an ApiErrorCode on failure.
 */
public class RegisterPurchaseTask extends AsyncTask<Void, Void, ApiResult> {

    public final Purchase purchase;
    public final DownloadOptionsListener listener;

    public RegisterPurchaseTask(Purchase purchase, DownloadOptionsListener listener) {
        super();
        this.purchase = purchase;
        this.listener = listener;
    }

    @Override
    public ApiResult doInBackground(Void... params) {

        BearApplication context = BearApplication.instance;

        // Checked before any request, so no post is made without a token; the caller receives
        // NOT_LOGGED_IN.
        if (!ReaderUtils.isLoggedIn(context)) {
            return new ApiResult(ApiErrorCode.NOT_LOGGED_IN, "Not logged in");
        }

        List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
        queryParams.add(new Pair<String, String>("token", ReaderUtils.getAuthToken(context)));
        queryParams.add(new Pair<String, String>("purchase_data", purchase.originalJson));
        queryParams.add(new Pair<String, String>("signature", purchase.signature));

        ApiClient.ApiResponse apiResponse;
        try {
            apiResponse = ApiClient.post("register-android-purchase", queryParams);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (null == errorMessage) {
                errorMessage = "An unidentified error occurred";
            }
            return new ApiResult(ApiErrorCode.NETWORK_ERROR, errorMessage);
        }

        // A reply with no first line is reported as empty, with the body kept as the message.
        if (apiResponse.firstLine == null) {
            return new ApiResult(ApiErrorCode.EMPTY_RESPONSE, apiResponse.body);
        }

        // Splits at the first colon only, so "NEWLYASSIGNED:abc:1" gives the parts "NEWLYASSIGNED"
        // and "abc:1", and the publication code stays whole.
        String[] parts = apiResponse.firstLine.split(":", 2);
        for (AssignmentResult assignment : AssignmentResult.values()) {
            // An assignment name with no colon does not match here; it falls to the error-code
            // loop and, unless an error code has the same name, ends as UNRECOGNISED_RESPONSE.
            if (assignment.name().equals(parts[0]) && parts.length > 1) {
                return ApiResult.ofAssignment(assignment, parts[1]);
            }
        }
        for (ApiErrorCode errorCode : ApiErrorCode.values()) {
            // The name must equal the whole first line, or the text before its first colon; the
            // full body travels with the result as its message.
            if (errorCode.name().equals(parts[0])) {
                return new ApiResult(errorCode, apiResponse.body);
            }
        }
        return new ApiResult(ApiErrorCode.UNRECOGNISED_RESPONSE, apiResponse.body);
    }

    @Override
    public void onPostExecute(ApiResult result) {
        if (result.isSuccess) {
            // A publication that was already assigned is handed over as a free update.
            listener.onPublicationRegistered(result.assignmentMessage,
                    result.assignmentResult == AssignmentResult.ALREADYASSIGNED);
        } else {
            listener.onRegistrationError(result.errorCode, result.message);
        }
    }
}
