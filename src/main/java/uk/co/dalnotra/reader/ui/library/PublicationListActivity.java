package uk.co.dalnotra.reader.ui.library;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.account.purchase.ApiCallback;
import app.account.purchase.BadgeListener;
import app.account.purchase.BadgeUrlTask;
import app.account.purchase.DownloadUrlTask;
import app.account.purchase.PublicationListTask;
import app.account.purchase.PublicationListener;
import app.account.purchase.PublicationSummary;
import app.account.purchase.ReaderUtils;
import app.billing.IabHelper;
import app.data.sync.PublicationTable;
import app.fenmezo.download.DownloadCompleteReceiver;
import app.fenmezo.download.ExtractionFragment;
import app.fenmezo.download.PublicationActionModeCallback;
import app.fenmezo.download.PublicationActivationClickListener;
import app.fenmezo.download.PublicationItemClickListener;
import app.fenmezo.download.PublicationListAdapter;
import app.fenmezo.download.PublicationListFragment;
import app.fenmezo.download.PurchaseFinishedListener;
import app.manifest.BaseReaderActivity;
import app.manifest.PublicationPrefs;
import app.reader.ui.ConfirmDialogFragment;
import app.reader.ui.MessageDialogFragment;
import app.reader.ui.ResetDialogFragment;

import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/**
 * The library: the user's publications as the server lists them, kept in the publications table
 * and shown through a loader. Rows are opened, downloaded, bought, deleted or downloaded again;
 * the retained PublicationListFragment does the billing and the retained ExtractionFragment
 * unpacks finished downloads.
 */
public class PublicationListActivity extends BaseReaderActivity
		implements PublicationListAdapter.PurchaseListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request codes that tell the results apart in onActivityResult.
	 */
	public static final int REQUEST_FENMEZO_FORM = 301;
	public static final int REQUEST_PURCHASE = 302;

	/**
	 * Set by putUseCode: the activation form opens once at start, with the code when there is one.
	 */
	public static final String EXTRA_USE_CODE = "uk.co.dalnotra.reader.use_code";
	public static final String EXTRA_USE_CODE_VALUE = "uk.co.dalnotra.reader.use_code_value";

	/**
	 * Confirms the deletion of the publications whose codes are in the "extra" bundle under
	 * "pubcodes".
	 */
	public static class DeleteConfirmListener extends ConfirmDialogFragment {
		@Override
		public void onConfirm(Activity activity) {
			// The bundle must hold "pubcodes". Each code is deleted separately, in list order.
			for (String code : getExtraBundle().getStringArrayList("pubcodes")) {
				ReaderUtils.deletePublication(code);
			}
		}
	}

	/**
	 * Receives the server's publication list (PublicationListTask).
	 */
	public static class PublicationsCallback implements PublicationListener {
		public final PublicationListActivity activity;
		public final boolean alwaysShowErrors;

		public PublicationsCallback(PublicationListActivity activity, boolean alwaysShowErrors) {
			this.activity = activity;
			this.alwaysShowErrors = alwaysShowErrors;
		}

		/**
		 * Merges the list into the publications table: assigned publications are owned (10),
		 * purchasable ones purchasable (13) unless a purchase is under way (11-16), locked ones
		 * locked (18) with the lock message. Publications the list no longer holds, or marks
		 * force-delete, are deleted; one that is still downloading is marked 17 and goes when its
		 * download ends. Prices and ownership are then checked with the store.
		 */
		public void updatePublications(List<PublicationSummary> publications) {
			// Starts with every stored publication. Each one the server lists is taken out, so
			// what remains afterwards was not listed.
			Map<String, PublicationTable.PublicationRecord> unlisted = PublicationTable.loadAllPublications();
			// An empty list removes every stored publication through removePublication.
			for (PublicationSummary summary : publications) {
				PublicationTable.PublicationRecord record = unlisted.remove(summary.publicationCode);
				// A force-delete, or none of the four flags set: an existing record is removed and
				// no new one is created.
				if (summary.isForceDelete || !(summary.isAssigned || summary.isAvailable || summary.isLocked || summary.isPurchasable)) {
					if (record != null) {
						removePublication(record);
					}
					continue;
				}
				boolean isNew = record == null;
				if (isNew) {
					// A new record starts from defaults; the fields below then overwrite the
					// listed values.
					record = new PublicationTable.PublicationRecord(0, summary.publicationCode, summary.title, null, null, 0, summary.serverVersion, 0, 0, -1, -1,
							null, null, 10, null, 0, 0, 0, summary.sortTitle, 0, false, 0, null,
							101, false, 201, null);
				}
				record.title = summary.title;
				record.subtitle = summary.subtitle;
				record.description = summary.description;
				record.longDescription = summary.longDescription;
				record.sortTitle = summary.sortTitle;
				if (summary.isLocked) {
					record.setPurchaseStatus(18);
					record.setStatusMessage(summary.lockMessage);
				} else if (summary.isPurchasable) {
					// Statuses 11 to 16 inclusive are kept, so a refresh does not interrupt a
					// purchase. For example, 12 stays 12 while 10 becomes 13.
					if (record.purchaseStatus < 11 || record.purchaseStatus > 16) {
						record.setPurchaseStatus(13);
					}
					record.setPurchaseId(summary.purchaseId);
					record.setStatusMessage(null);
				} else {
					record.setPurchaseStatus(10);
					record.setStatusMessage(null);
				}
				record.setServerVersion(summary.serverVersion);
				record.setCompleteness(summary.completeness);
				// A favourite change that still waits for its sync keeps the local value.
				if (summary.favourite != null && record.favouriteNeedsSyncReason == 201) {
					record.isFavourite = summary.favourite;
				}
				// New records are inserted and existing ones updated in place.
				if (isNew) {
					PublicationTable.savePublication(record);
				} else {
					PublicationTable.updatePublication(record);
				}
			}
			// What is left here was absent from the server's list.
			for (PublicationTable.PublicationRecord record : unlisted.values()) {
				removePublication(record);
			}
			// Called once after the merge, even when the list was empty.
			activity.publicationListFragment.checkAvailablePublications(alwaysShowErrors);
		}

		public final void removePublication(PublicationTable.PublicationRecord record) {
			// Download status 0, 3 or 5 is deleted at once, and 9 is left as it is. Any other
			// status is marked 17 and kept, so the record survives until its download ends.
			switch (record.downloadStatus) {
				case 0:
				case 3:
				case 5:
					ReaderUtils.deletePublication(record.code);
					break;
				case 9:
					break;
				default:
					record.setPurchaseStatus(17);
					record.save();
					break;
			}
		}
	}

	/**
	 * Receives the download URL of one publication (DownloadUrlTask).
	 */
	public static class DownloadUrlCallback implements ApiCallback {
		public final PublicationListActivity activity;
		public final String publicationCode;

		public DownloadUrlCallback(PublicationListActivity activity, String publicationCode) {
			this.activity = activity;
			this.publicationCode = publicationCode;
		}
	}

	/**
	 * Receives the badge page URL (BadgeUrlTask).
	 */
	public static class BadgeCallback implements BadgeListener {
		public final PublicationListActivity activity;

		public BadgeCallback(PublicationListActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Told of each finished download by the DownloadCompleteReceiver; the extraction fragment
	 * unpacks it.
	 */
	public class DownloadMonitor {
		/**
		 * Each finished download id is handed to the retained extraction fragment.
		 */
		public void onDownloadComplete(long downloadId) {
			extractionFragment.startExtraction(downloadId);
		}
	}

	public PublicationListAdapter adapter;
	public ListView listView;
	public int selectedCount = 0;
	public PublicationListFragment publicationListFragment;
	public ExtractionFragment extractionFragment;
	public DownloadMonitor downloadMonitor = new DownloadMonitor();
	/**
	 * Registered in onResume and unregistered in onPause, so downloads finishing while paused are
	 * caught up in onResume.
	 */
	public DownloadCompleteReceiver downloadCompleteReceiver = new DownloadCompleteReceiver(this);

	public static void putUseCode(Intent intent, String code) {
		intent.putExtra(EXTRA_USE_CODE, true);
		intent.putExtra(EXTRA_USE_CODE_VALUE, code);
	}

	public static String getPubCodeAt(PublicationListActivity activity, int position) {
		// The position indexes the adapter, as in the list's click and selection callbacks.
		return activity.adapter.getItem(position).code;
	}

	/**
	 * Downloaded publications open in the reader at the page read last; a locked one shows its
	 * lock message; any other shows its long description.
	 */
	public static void openPublication(PublicationListActivity activity, PublicationTable.PublicationRecord record) {
		// The lock is checked first, so a locked publication never opens, even when downloaded.
		if (record.purchaseStatus == 18) {
			MessageDialogFragment.show(activity, record.title, record.statusMessage);
			return;
		}
		Intent intent;
		// 3 and 5 are the states that open in the reader.
		if (record.downloadStatus == 3 || record.downloadStatus == 5) {
			intent = new Intent(activity, ReaderActivity.class);
			intent.putExtra("fs_publication_code", record.code);
			// The reader keeps the page read last under "current_page"; it opens there again.
			intent.putExtra("page_id", new PublicationPrefs(activity, record.code).preferences.getString("current_page", null));
		} else {
			intent = new Intent(activity, PublicationLongDescriptionActivity.class);
			// The whole record is passed as an extra.
			intent.putExtra("pubentity", record);
		}
		activity.startActivity(intent);
	}

	/**
	 * Asks the server for the download URL: state 0 becomes 4 (first download), 5 becomes 8
	 * (update); DownloadUrlTask queues the download for those two states only.
	 */
	public static void downloadPublication(PublicationListActivity activity, PublicationTable.PublicationRecord record) {
		// Any other status returns without saving or requesting, so repeated taps while a request
		// is out do nothing.
		if (record.downloadStatus == 0) {
			record.setDownloadStatus(4);
		} else if (record.downloadStatus == 5) {
			record.setDownloadStatus(8);
		} else {
			return;
		}
		// Saved before the request, so a second call finds 4 or 8 and stops.
		record.save();
		// For example, code ABC downloads to ABC.zip in the app's external Download directory, and
		// an update reuses the same file name.
		File zipFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), record.code + ".zip");
		new DownloadUrlTask(record.code, record.serverVersion, record.title, Uri.fromFile(zipFile),
				new DownloadUrlCallback(activity, record.code)).execute();
	}

	public static void startFenmezoForm(PublicationListActivity activity, AuthenticatedFenmezoActivity.FenmezoForm form, String code) {
		activity.startActivityForResult(AuthenticatedFenmezoActivity.createIntent(activity, form, code), REQUEST_FENMEZO_FORM);
	}

	public void reloadPublications(boolean alwaysShowErrors) {
		new PublicationListTask(true, new PublicationsCallback(this, alwaysShowErrors)).execute();
	}

	/**
	 * The row button: buys a purchasable publication, or downloads (adds or updates) an owned one.
	 */
	@Override
	public void onPurchase(String pubCode) {
		// The code may no longer be in the table; then the tap does nothing.
		PublicationTable.PublicationRecord record = PublicationTable.findByCode(pubCode);
		if (record == null) {
			return;
		}
		if (record.purchaseStatus == 13) {
			IabHelper helper = PublicationListFragment.getIabHelper(publicationListFragment);
			// Without a billing helper the tap does nothing.
			if (helper == null) {
				return;
			}
			try {
				// The purchase result comes back through onActivityResult under REQUEST_PURCHASE
				// and is given to the helper.
				helper.launchPurchaseFlow(this, record.purchaseId, REQUEST_PURCHASE, new PurchaseFinishedListener(publicationListFragment, pubCode));
			} catch (IabHelper.AsyncInProgressException | IabHelper.NotInitialisedException e) {
				PublicationListFragment.showToastFor(publicationListFragment, getString(R.string.iap_purchasing_not_possible) + e.getMessage());
			}
		} else if (record.isDownloadPending()) {
			downloadPublication(this, record);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_activity);

		// Both fragments are retained, so they are only added on the first start.
		FragmentManager fragmentManager = getSupportFragmentManager();
		publicationListFragment = (PublicationListFragment) fragmentManager.findFragmentByTag("publicationlist");
		if (publicationListFragment == null) {
			publicationListFragment = new PublicationListFragment();
			// commitNow adds the fragment synchronously, so it is usable on the following lines.
			fragmentManager.beginTransaction().add(publicationListFragment, "publicationlist").commitNow();
		}
		extractionFragment = (ExtractionFragment) fragmentManager.findFragmentByTag("extraction");
		if (extractionFragment == null) {
			extractionFragment = new ExtractionFragment();
			fragmentManager.beginTransaction().add(extractionFragment, "extraction").commitNow();
		}

		adapter = new PublicationListAdapter(this);
		listView = findViewById(R.id.publication_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new PublicationItemClickListener(this));
		// A long press starts multi-selection, handled by the action mode callback.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new PublicationActionModeCallback(this, listView));
		findViewById(R.id.publication_activation_button).setOnClickListener(new PublicationActivationClickListener(this));

		// Loader id 0. On recreation the existing loader and its cursor are reused.
		LoaderManager.getInstance(this).initLoader(0, null, this);

		// Only on a fresh start: a recreated activity neither refetches the list nor reopens the
		// activation form.
		if (savedInstanceState == null) {
			reloadPublications(false);
			ReaderUtils.syncAllPublications(false);
			if (getIntent().getBooleanExtra(EXTRA_USE_CODE, false)) {
				startFenmezoForm(this, AuthenticatedFenmezoActivity.FenmezoForm.ACTIVATION_CODE, getIntent().getStringExtra(EXTRA_USE_CODE_VALUE));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed. It must stay paired with unregisterReceiver in onPause.
		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The extraction fragment drops its tasks on pause, so running downloads are handed to it
		// again; a download that finished meanwhile is unpacked now.
		for (Long downloadId : PublicationTable.getActiveDownloadIds()) {
			extractionFragment.startExtraction(downloadId);
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver(downloadCompleteReceiver);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees each result first; if it handles it, the form check below is
		// skipped.
		IabHelper helper = PublicationListFragment.getIabHelper(publicationListFragment);
		if (helper != null && helper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// A completed form reloads the list and always shows errors.
		if (requestCode == REQUEST_FENMEZO_FORM && resultCode == RESULT_OK) {
			reloadPublications(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.library_menu_refresh:
				reloadPublications(true);
				return true;
			case R.id.library_menu_activation_code:
				startFenmezoForm(this, AuthenticatedFenmezoActivity.FenmezoForm.ACTIVATION_CODE, null);
				return true;
			case R.id.library_menu_badges:
				new BadgeUrlTask(new BadgeCallback(this)).execute();
				return true;
			case R.id.library_menu_reset:
				new ResetDialogFragment().show(getSupportFragmentManager(), "resetdialog");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ordered by sort title, which the merge keeps in step with the server's sortTitle.
		return PublicationTable.getManager().createLoader(PublicationTable.buildSelectQuery() + " ORDER BY " + PublicationTable.PublicationColumn.SORT_TITLE, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.loadCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The old cursor is dropped from the adapter, leaving the list empty.
		adapter.clear();
	}
}
