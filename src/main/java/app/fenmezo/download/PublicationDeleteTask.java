/*
 * Deletes one publication from the device in the background. It removes the storage directory, the
 * recordings folder under the app's external files directory, the database rows through a
 * PublicationCleanup transaction, the per-publication shared preferences and the cached
 * Publication object. When syncFirst is set, a tracking sync is run and awaited before anything is
 * removed.
 */
package app.fenmezo.download;

import android.content.Context;
import android.os.AsyncTask;

import app.account.purchase.ReaderUtils;
import app.account.purchase.ValidateTask;
import app.data.sync.PublicationCleanup;
import app.data.sync.PublicationTable;
import app.manifest.Publication;
import app.storage.BookStorage;

import java.io.File;
import java.util.concurrent.ExecutionException;

import uk.co.dalnotra.reader.core.BearApplication;

public class PublicationDeleteTask extends AsyncTask<Void, Void, Void> {

    public boolean syncFirst;
    public String publicationId;

    public PublicationDeleteTask(String publicationId, boolean syncFirst) {
        this.publicationId = publicationId;
        this.syncFirst = syncFirst;
    }

    @Override
    public Void doInBackground(Void... params) {
        new StringBuilder("deleting publication ").append(this.publicationId).toString();
        // For a downloaded publication, a final tracking sync is run and waited for first, so progress
        // is sent before the rows are deleted; a failed sync does not stop the delete.
        if(syncFirst) {
            ValidateTask task = ReaderUtils.startTrackingSync(Publication.loadCached(new BookStorage(BearApplication.instance, publicationId)), false);
            if (task != null) {
                try {
                    // get() blocks this worker thread until the sync task completes.
                    task.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
        Context context = BearApplication.instance;
        File rootDir = new File(BookStorage.getStorageDir(context), publicationId);
        // Delete results are ignored, so the later steps run even if files remain.
        ReaderUtils.deleteRecursively(rootDir);
        File mediaDir = context.getExternalFilesDir(null);
        File recFolder = new File(mediaDir, "var_");
        File recDir = new File(recFolder, "recordings");
        File publicationRecDir = new File(recDir, publicationId);
        ReaderUtils.deleteRecursively(publicationRecDir);
        PublicationTable.getManager().runTransaction(new PublicationCleanup(publicationId));
        // Preferences are named "pub." plus the id, e.g. "pub.abc"; apply() writes the cleared set
        // asynchronously.
        context.getSharedPreferences("pub." + publicationId, Context.MODE_PRIVATE).edit().clear().apply();
        Publication.cache.remove(publicationId);
        return null;
    }

}
