package app.account.purchase;

import android.os.AsyncTask;

import app.data.sync.PublicationTable;
import app.manifest.Publication;
import app.storage.BookStorage;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Syncs the tracking data of every publication on the device; the result is true only if every
 * sync succeeded.
 */
public class PendingSubmitTask extends AsyncTask<Void, Void, Boolean> {

    public final boolean forceNow;
    public final String token;

    public PendingSubmitTask(boolean forceNow, String token) {
        super();
        this.forceNow = forceNow;
        this.token = token;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        BearApplication context = BearApplication.instance;
        boolean success = true;
        // This runs on the single background thread, so each publication is synced here directly:
        // a ValidateTask queued behind this task could not run while it waits.
        for (String publicationCode : PublicationTable.loadAllPublications().keySet()) {
            Publication publication = Publication.loadCached(new BookStorage(context, publicationCode));
            // A publication that is not on the device loads as the "error" placeholder.
            if ("error".equals(publication.publicationCode)) {
                continue;
            }
            // A failed sync is recorded, but the loop goes on, so every other publication is still
            // synced.
            if (!ReaderUtils.syncTrackingData(publication, forceNow, token)) {
                success = false;
            }
        }
        // Also true when there are no publications or every one was skipped.
        return success;
    }
}
