/*
 * Turns finished system downloads into extracted publications and keeps each publication's
 * database record in step with the outcome. startExtraction runs one ExtractionTask per download
 * id in the background. The task finds the record by download id and asks DownloadManager for the
 * download's status. On success it unzips the file through extractZip into the publication's
 * storage directory, replacing any earlier copy. Failures roll the record back through
 * updateDownloadStatus or inline state changes and report through showError, which posts an
 * ErrorMessageRunnable to the activity's UI thread. The fragment is retained across configuration
 * changes and cancels its listed tasks when paused.
 */
package app.fenmezo.download;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import app.account.purchase.ReaderUtils;
import app.data.sync.PublicationTable;
import app.manifest.Publication;
import app.manifest.ReaderFlags;
import app.storage.BookStorage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.velteza.wps.R;

public class ExtractionFragment extends Fragment {

    /**
     * Thrown when the zip cannot be read or unpacked; the caller removes the download entry and
     * rolls the record back.
     */
    private class ZipExtractionException extends IOException {

        public ZipExtractionException(String message, IOException cause) {
            super(message, cause);
        }

    }

    /**
     * Thrown only when .new could not be renamed into place and the previous directory, already
     * moved to .old, could not be moved back, so the publication directory is absent.
     */
    private class RenameException extends IOException {

        public RenameException(String message) {
            super(message);
        }

    }

    /**
     * Thrown when a filesystem step around the unzip fails while the previous directory, if there
     * was one, is still under its own name.
     */
    private class UnpackException extends IOException {

        public UnpackException(String message) {
            super(message);
        }

    }


    /**
     * Prints rather than propagates a close failure, so error paths can close the descriptor and
     * still go on to roll back and report.
     */
    public static void closeQuietly(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in onCreate; tasks read strings and storage paths through it, so startExtraction must
     * not be called before onCreate.
     */
    public Context context = null;
    /**
     * Synchronized list because tasks are added from the caller's thread and cancelled from onPause().
     */
    public List<ExtractionTask> extractionTasks = Collections.synchronizedList(new ArrayList<>());


    /**
     * Takes one download id and produces no result; it reports only through the publication record
     * and error dialogs.
     */
    class ExtractionTask extends AsyncTask<Long, Void, Void> {

        public ExtractionTask() {}

        /**
         * Rolls the record back after a failed download. States 1/2 become 0, unless
         * purchaseStatus is 17, where the record is deleted instead. States 6/7 become 5 if the
         * server has a newer version, otherwise 3. Other states are left unchanged.
         */
        public final void updateDownloadStatus(PublicationTable.PublicationRecord pubRec) {
            int newStatus;
            switch (pubRec.downloadStatus) {
                case 1:
                case 2:
                    if (pubRec.purchaseStatus == 17) {
                        PublicationTable.deleteRecord(pubRec.code);
                        return;
                    }
                    newStatus = 0;
                    break;
                case 6:
                case 7:
                    // For example version 3 against serverVersion 4 gives 5, while equal versions
                    // give 3.
                    if (pubRec.version < pubRec.serverVersion) {
                        newStatus = 5;
                    } else {
                        newStatus = 3;
                    }
                    break;
                default:
                    return;
            }
            pubRec.downloadStatus = newStatus;
            PublicationTable.updatePublication(pubRec);
        }

        @Override
        public Void doInBackground(Long... downloadIdArgs) {
            // Returns early if onPause cancelled the task before this point.
            if (isCancelled()) {
                return null;
            }
            DownloadManager dm = (DownloadManager) BearApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = downloadIdArgs[0];
            String startLog = "extraction task starting for downloadId " + downloadId;
            // The numeric id goes straight into the SQL, and only the first matching row is used.
            String query = "SELECT * FROM publications WHERE " + PublicationTable.PublicationColumn.DOWNLOAD_ID + " = " + downloadId;
            PublicationTable.PublicationRecord pubRec = PublicationTable.firstPublication(PublicationTable.getManager().rawQuery(query, null));
            // The id is compared again, so a row whose downloadId differs is treated like no row;
            // the task then stops without changing anything.
            if (pubRec == null || pubRec.downloadId != downloadId) {
                StringBuilder builder;
                builder = new StringBuilder();
                builder.append("no publication record for downloadId ");
                builder.append(downloadId);
                builder.toString();
                return null;
            }
            // Only records in states 1, 2, 6 or 7 are processed; any other state falls through to
            // the final log text and the task stops.
            switch (pubRec.downloadStatus) {
                case 1:
                case 2:
                case 6:
                case 7:
                    DownloadManager.Query dmQuery = new DownloadManager.Query();
                    dmQuery.setFilterById(downloadId);
                    Cursor cursor = dm.query(dmQuery);
                    try {
                        // A null or empty cursor means DownloadManager has no entry for the id,
                        // and the task ends with the record unchanged.
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                int dmStatus = cursor.getInt(statusCol);
                                // Any status other than failed or successful is left for a later call.
                                if (dmStatus == DownloadManager.STATUS_FAILED) {
                                    // A failed download rolls the record back and shows
                                    // DownloadManager's reason code described as text.
                                    updateDownloadStatus(pubRec);
                                    int reasonCol = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                                    showError(ExtractionFragment.this, context.getString(R.string.error_downloading), ReaderUtils.describeDownloadError(cursor.getInt(reasonCol)), pubRec.code, pubRec.serverVersion);
                                    return null;
                                }
                                StringBuilder builder;
                                if (dmStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    boolean statusChanged = false;
                                    // A successful download moves 1 to 2 and 6 to 7, and
                                    // statusChanged records whether this call made that move.
                                    // Records already at 2 or 7 are extracted again, but unpack or
                                    // rename failures for them show no dialog.
                                    int i = pubRec.downloadStatus;
                                    if (i != 1) {
                                        if (i == 2) {
                                        } else if (i == 6) {
                                            pubRec.downloadStatus = 7;
                                            PublicationTable.updatePublication(pubRec);
                                            statusChanged = true;
                                        }
                                    } else {
                                        pubRec.downloadStatus = 2;
                                        PublicationTable.updatePublication(pubRec);
                                        statusChanged = true;
                                    }
                                    int localUriCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                    String localUri = cursor.getString(localUriCol);
                                    String downloadedLog = "Downloaded to: " + localUri;
                                    int descriptionCol = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                                    String description = cursor.getString(descriptionCol);
                                    // description has the form "<publicationCode>_<version>"
                                    int uIndex = description.lastIndexOf('_');
                                    String publicationCode = description.substring(0, uIndex);
                                    // "abc_def_12" splits at the last underscore into code
                                    // "abc_def" and version 12, so codes may contain underscores.
                                    // A description with no underscore or a non-numeric end makes
                                    // these calls throw.
                                    int version = Integer.parseInt(description.substring(uIndex + 1));
                                    ParcelFileDescriptor pubFileDescriptor;
                                    try {
                                        // If the downloaded file has gone, the record is rolled
                                        // back and its local URI is shown as the message.
                                        pubFileDescriptor = dm.openDownloadedFile(downloadId);
                                    } catch (FileNotFoundException e) {
                                        updateDownloadStatus(pubRec);
                                        showError(ExtractionFragment.this, context.getString(R.string.error_zip_file_missing), localUri, publicationCode, version);
                                        return null;
                                    }
                                    // The target directory name comes from the code in the
                                    // download description, not from the record.
                                    File downloadDir = new File(BookStorage.getStorageDir(context), publicationCode);
                                    try {
                                        extractZip(pubFileDescriptor.getFileDescriptor(), downloadDir);

                                    } catch (ZipExtractionException zipExtractionException) {
                                        // The DownloadManager entry, and with it the downloaded
                                        // file, is removed, and the record is rolled back through
                                        // updateDownloadStatus.
                                        closeQuietly(pubFileDescriptor);
                                        dm.remove(downloadId);
                                        updateDownloadStatus(pubRec);
                                        showError(ExtractionFragment.this, context.getString(R.string.error_unzipping), zipExtractionException.getMessage(), publicationCode, version);
                                        return null;
                                    } catch (UnpackException unpackException) {
                                        closeQuietly(pubFileDescriptor);
                                        // Only a record at 7 is changed here, to 5 or 3 by the
                                        // same version rule as updateDownloadStatus; a record at 2
                                        // keeps both its state and its DownloadManager entry.
                                        if (pubRec.downloadStatus == 7) {
                                            dm.remove(downloadId);
                                            if (pubRec.version < pubRec.serverVersion) {
                                                pubRec.downloadStatus = 5;
                                            } else {
                                                pubRec.downloadStatus = 3;
                                            }
                                            PublicationTable.updatePublication(pubRec);
                                        }
                                        if (statusChanged) {
                                            showError(ExtractionFragment.this, context.getString(R.string.error_unpacking), unpackException.getMessage(), publicationCode, version);
                                            return null;
                                        }
                                        return null;
                                    } catch (RenameException renameException) {
                                        closeQuietly(pubFileDescriptor);
                                        // With the old copy lost, a record at 7 is set to 2 with
                                        // version 0, and the DownloadManager entry is kept.
                                        if (pubRec.downloadStatus == 7) {
                                            pubRec.downloadStatus = 2;
                                            pubRec.version = 0;
                                            PublicationTable.updatePublication(pubRec);
                                        }
                                        if (statusChanged) {
                                            showError(ExtractionFragment.this, context.getString(R.string.error_unpacking), renameException.getMessage(), publicationCode, version);
                                            return null;
                                        }
                                        return null;
                                    }
                                    // On success the descriptor is closed, the download entry
                                    // removed and the publication's Publication.cache entry
                                    // dropped before it is loaded again with loadCached; the
                                    // WebView cache flag is also raised.
                                    closeQuietly(pubFileDescriptor);
                                    dm.remove(downloadId);
                                    Publication.cache.remove(pubRec.code);
                                    ReaderFlags.clearWebViewCache = true;
                                    final Publication publication = Publication.loadCached(new BookStorage(context, pubRec.code));
                                    // The record is read again rather than reusing pubRec, because
                                    // it may have changed or been deleted during extraction; a
                                    // missing record only yields log text.
                                    PublicationTable.PublicationRecord currentRec = PublicationTable.findByCode(pubRec.code);
                                    if (currentRec == null) {
                                        builder = new StringBuilder();
                                        builder.append("Publication record for ");
                                        builder.append(publicationCode);
                                        builder.append(" disappeared");
                                    } else {
                                        // The final state uses the extracted version: version 12
                                        // against serverVersion 12 gives 3, against 13 gives 5.
                                        if (version >= currentRec.serverVersion) {
                                            currentRec.downloadStatus = 3;
                                        } else {
                                            currentRec.downloadStatus = 5;
                                        }
                                        currentRec.version = version;
                                        // When the loaded publication's code is the literal
                                        // "error", the record is saved without resetting sync
                                        // counters or starting a tracking sync.
                                        if (!"error".equals(publication.publicationCode)) {
                                            // All three sync counters go back to 0 before a
                                            // tracking sync is started for the new content.
                                            currentRec.progressSyncNum = 0;
                                            currentRec.selfEvaluationSyncNum = 0;
                                            currentRec.performanceSyncNum = 0;
                                            PublicationTable.updatePublication(currentRec);
                                            ReaderUtils.startTrackingSync(publication, true);
                                        } else {
                                            PublicationTable.updatePublication(currentRec);
                                        }
                                        builder = new StringBuilder();
                                        builder.append("Finished extracting ");
                                        builder.append(currentRec.code);

                                    }
                                } else {
                                    builder = new StringBuilder();
                                    builder.append("DownloadManager reports status ");
                                    builder.append(dmStatus);
                                    builder.append(" for ");
                                    builder.append(downloadId);
                                    builder.append("; ignoring");

                                }
                                builder.toString();
                                return null;
                            }
                        }
                        String noRecordLog = "no DownloadManager record for downloadId " + downloadId;
                        return null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                default:
                    break;
            }
            StringBuilder builder2;
            builder2 = new StringBuilder();
            builder2.append("not extracting ");
            builder2.append(pubRec.code);
            builder2.append(": downloadStatus is ");
            builder2.append(pubRec.downloadStatus);
            builder2.toString();
            return null;
        }


    }

    /**
     * Unzips into "<dir>.new", moves the existing directory to "<dir>.old",
     * then renames ".new" into place and removes ".old".
     */
    public final void extractZip(FileDescriptor descriptor, final File downloadDir) throws ZipExtractionException, RenameException, UnpackException {
        try {
            String downloadDirName = downloadDir.getPath();
            String downloadNewPath = downloadDirName + ".new";
            String downloadOldPath = downloadDirName + ".old";

            File downloadOldDir = new File(downloadOldPath);
            // Leftovers from an earlier interrupted run are removed first; if that fails, nothing
            // else has been touched.
            if (downloadOldDir.exists() && !ReaderUtils.deleteRecursively(downloadOldDir)) {
                throw new UnpackException("removing existing .old failed");
            } else {
                File downloadNewDir = new File(downloadNewPath);
                if (downloadNewDir.exists() && !ReaderUtils.deleteRecursively(downloadNewDir)) {
                    throw new UnpackException("removing existing .new failed");
                } else {
                    try {
                        // Any unzip IOException becomes a ZipExtractionException, leaving the
                        // current directory untouched and a partial .new that the next run
                        // deletes.
                        ReaderUtils.unzip(descriptor, downloadNewDir);
                    } catch (IOException ioException) {
                        throw new ZipExtractionException("extracting zip file failed", ioException);
                    }

                    // Remembered so a failed final rename can move the previous directory back.
                    boolean oldDirMoved = false;
                    if (downloadDir.exists()) {
                        oldDirMoved = true;
                        if (!downloadDir.renameTo(downloadOldDir)) {
                            throw new UnpackException("rename to .old failed");
                        }
                    }

                    if (!downloadNewDir.renameTo(new File(downloadDirName))) {
                        // With no previous directory, or one moved back successfully, the failure
                        // is an UnpackException; only a failed move back gives RenameException.
                        if (oldDirMoved && !downloadOldDir.renameTo(downloadDir)) {
                            throw new RenameException("rename of .new failed; rename back of .old failed");
                        } else {
                            throw new UnpackException("rename of .new failed");
                        }
                    } else {
                        // The result is ignored; a leftover .old is removed at the start of the
                        // next extraction.
                        ReaderUtils.deleteRecursively(downloadOldDir);
                    }
                }
            }
        } catch (IOException ioException) {
            ioException.toString();
            throw ioException;
        }
    }

    /**
     * Callable from the background task: the dialog is posted to the UI thread, and nothing
     * happens if the fragment is detached.
     */
    public static void showError(ExtractionFragment fragment, String title, String message, String publicationCode, int version) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ErrorMessageRunnable(fragment, message, publicationCode, version, title));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The application context is kept rather than the activity, so tasks can keep using it
        // after the activity is recreated.
        this.context = BearApplication.instance;
        // Retained, so its tasks outlive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each listed task is cancelled with interruption; tasks that have already finished ignore
        // the call.
        for(ExtractionTask task : extractionTasks){
            task.cancel(true);

        }
    }

    public void startExtraction(long downloadId) {
        // Must run on the UI thread, as AsyncTask.execute requires; the download id is the task's
        // only argument.
        ExtractionTask task = new ExtractionTask();
        extractionTasks.add(task);
        task.execute(downloadId);
    }


}
