/*
 * Asks the API for a publication download URL in the background, queues the download, then updates
 * the stored publication record on the UI thread. doInBackground posts token, platform, code and
 * version to get-download-url, reads the label at the start of the reply's first line and passes
 * the URL to ReaderUtils.enqueuePublicationDownload, keeping the returned id. onPostExecute looks
 * up the record by the callback's publication code and moves its downloadStatus on from its
 * current value, or removes the queued download when the record does not match.
 */
package app.account.purchase;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import app.data.sync.InfoDatabaseHelper;
import app.data.sync.PublicationTable;
import app.reader.ui.MessageDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

public class DownloadUrlTask extends AsyncTask<Void, Integer, Boolean> {

    public final String publicationCode;
    public final int version;
    public final String publicationTitle;
    public final Uri destinationUri;
    /**
     * Must be a PublicationListActivity.DownloadUrlCallback, which onPostExecute casts it to
     * without a check.
     */
    public final ApiCallback listener;

    /**
     * Set only when doInBackground returns false; it becomes the error dialog text.
     */
    public String errorMessage;

    /**
     * Set only on success, from the enqueue call; onPostExecute reads it on the UI thread after
     * AsyncTask hands over the result.
     */
    public long downloadId;

    public DownloadUrlTask(final String publicationCode, final int version, final String title,
                           final Uri destinationUri, final ApiCallback listener) {
        super();
        this.publicationCode = publicationCode;
        this.version = version;
        this.publicationTitle = title;
        this.destinationUri = destinationUri;
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... params) {

        String token = ReaderUtils.getAuthToken(BearApplication.instance);

        List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
        queryParams.add(new Pair<String, String>("token", token));
        queryParams.add(new Pair<String, String>("platform", "a"));
        queryParams.add(new Pair<String, String>("publication_code", this.publicationCode));
        queryParams.add(new Pair<String, String>("publication_version", Integer.toString(version)));

        ApiClient.ApiResponse apiResponse;

        try {
            apiResponse = ApiClient.post("get-download-url", queryParams);
        } catch (IOException e) {

            errorMessage = e.getMessage();
            // Falls back to a fixed text when the exception has no message.
            if (null == errorMessage) {
                errorMessage = "An unidentified error occurred";
            }
            return false;
        }

        // The first response line starts with TOKEN: when the download needs the auth token,
        // or with PLAIN: when it does not

        String responseLine = apiResponse.firstLine;

        final String TOKEN_LABEL = "TOKEN:";
        final String PLAIN_LABEL = "PLAIN:";

        if (responseLine.startsWith(TOKEN_LABEL)) {

            String url = apiResponse.firstLine.substring(TOKEN_LABEL.length());

            this.downloadId = ReaderUtils.enqueuePublicationDownload(publicationCode,
                    version, publicationTitle, url, token, destinationUri);

            return true;
        }

        if (responseLine.startsWith(PLAIN_LABEL)) {
            String url = apiResponse.firstLine.substring(PLAIN_LABEL.length());
            // As above, but the download is queued with a null token.
            this.downloadId = ReaderUtils.enqueuePublicationDownload(publicationCode,
                    version, publicationTitle, url, null, destinationUri);
            return true;
        }

        // Any other first line, such as an error string, is put into the dialog message.
        errorMessage = "Download failed with error response " + responseLine;
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            new StringBuilder().append("Started download task ").append(downloadId).toString();
            PublicationListActivity.DownloadUrlCallback callback =
                    (PublicationListActivity.DownloadUrlCallback) listener;
            // The lookup uses the callback's publication code, not this task's field.
            PublicationTable.PublicationRecord entry = PublicationTable.findByCode(callback.publicationCode);
            if (entry != null) {
                int state = entry.downloadStatus;
                // Only a record in state 4 or 8 takes on the new download.
                if (state == 4 || state == 8) {
                    // Record the started download on the stored entry
                    entry.downloadStatus = entry.downloadStatus != 4 ? 6 : 1;
                    entry.downloadId = downloadId;
                    PublicationTable.updatePublication(entry);
                    return;
                }
            }
            ((DownloadManager) callback.activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId);
        } else {
            PublicationListActivity.DownloadUrlCallback callback =
                    (PublicationListActivity.DownloadUrlCallback) listener;
            PublicationTable.PublicationRecord entry = PublicationTable.findByCode(callback.publicationCode);
            if (entry != null) {
                int state = entry.downloadStatus;
                // From state 4, a record with purchaseStatus 17 is deleted outright, and any other
                // record is reset to 0.
                if (state == 4) {
                    if (entry.purchaseStatus == 17) {
                        PublicationTable.deletePublication(InfoDatabaseHelper.getInstance().getWritableDatabase(), callback.publicationCode);
                    } else {
                        entry.downloadStatus = 0;
                        PublicationTable.updatePublication(entry);
                    }
                } else if (state == 8) {
                    // From state 8, version 2 with serverVersion 3 gives 5 and equal versions give
                    // 3; records in other states keep their status.
                    entry.downloadStatus = entry.version < entry.serverVersion ? 5 : 3;
                    PublicationTable.updatePublication(entry);
                }
                // The error dialog appears only when a record was found.
                PublicationListActivity activity = callback.activity;
                MessageDialogFragment.show(activity,
                        activity.getString(R.string.error_title_download_url), errorMessage);
            }
        }
    }
}
