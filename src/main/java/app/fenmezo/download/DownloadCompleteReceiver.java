/*
 * Broadcast receiver that passes the id of a finished DownloadManager download to the activity's
 * download monitor.
 */
package app.fenmezo.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

public class DownloadCompleteReceiver extends BroadcastReceiver
{
    public final PublicationListActivity activity;

    public DownloadCompleteReceiver(PublicationListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A broadcast without the id extra yields 0, and that value is still passed on.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        activity.downloadMonitor.onDownloadComplete(downloadId);
    }
}
