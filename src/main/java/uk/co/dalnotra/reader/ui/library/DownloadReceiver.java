/*
 * Handles any broadcast it receives by opening the publication list as the only activity of a
 * fresh task, discarding whatever activities that task already held.
 */
package uk.co.dalnotra.reader.ui.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final Intent libraryIntent = new Intent(context, PublicationListActivity.class);
		libraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(libraryIntent);
	}
}
