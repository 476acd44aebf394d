package app.account.purchase;

import android.os.AsyncTask;

import app.manifest.Publication;

/**
 * Syncs one publication's tracking data with the server; the result tells whether it succeeded.
 */
public class ValidateTask extends AsyncTask<Void, Void, Boolean> {

    public final Publication publication;
    public final boolean forceNow;
    public final String token;

    public ValidateTask(Publication publication, boolean forceNow, String token) {
        super();
        this.publication = publication;
        this.forceNow = forceNow;
        this.token = token;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        // The same sync PendingSubmitTask runs for each publication, here for one; its result is
        // returned unchanged.
        return ReaderUtils.syncTrackingData(publication, forceNow, token);
    }
}
