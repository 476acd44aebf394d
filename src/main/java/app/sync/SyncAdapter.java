/*
 * Performs the Android sync adapter's work. If the reader is logged in, it runs PendingSubmitTask
 * on the background executor and waits for it to finish. Failures are then reported to the sync
 * framework through SyncResult counters.
 */
package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;

import app.account.purchase.PendingSubmitTask;
import app.account.purchase.ReaderUtils;

import java.util.concurrent.ExecutionException;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Android sync adapter which submits pending data in the background.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        BearApplication app = BearApplication.instance;
        // Without a login, one auth exception is recorded and nothing is submitted.
        if (!ReaderUtils.isLoggedIn(app)) {
            syncResult.stats.numAuthExceptions = 1;
            return;
        }
        String token = ReaderUtils.getAuthToken(app);
        AsyncTask<Void,Void,Boolean> task = new PendingSubmitTask(true, token);
        task = task.executeOnExecutor(ReaderUtils.getBackgroundExecutor());
        boolean success = false;
        try {
            // get() blocks this sync thread until the task finishes. An interruption or a failure
            // inside the task leaves success false, so it is counted as an IO error just like a
            // false result.
            success = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        if (!success) {
            // There was an IO error
            syncResult.stats.numIoExceptions = 1;
        }
    }
}
