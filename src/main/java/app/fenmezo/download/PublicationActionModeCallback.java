/*
 * Drives the list's multi-select contextual action bar. It keeps the activity's selectedCount in
 * step with the checked rows and shows that count as a plural title. Each menu action runs over
 * every checked row. Delete collects the pub codes and hands them to a confirmation dialog whose
 * DeleteConfirmListener does the deleting. Force-download resets the download status of registered
 * publications and starts their download again. Both actions finish the mode, and
 * onDestroyActionMode then zeroes the counter.
 */
package app.fenmezo.download;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import app.data.sync.PublicationTable;
import app.manifest.Publication;
import app.manifest.ReaderFlags;
import app.reader.ui.ConfirmDialogFragment;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

public class PublicationActionModeCallback implements AbsListView.MultiChoiceModeListener
{
    public final PublicationListActivity activity;
    public final ListView listView;

    public PublicationActionModeCallback(PublicationListActivity activity, ListView listView)
    {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.library_context_menu, menu);
        // getQuantityString takes the count twice: once to choose the plural form and once as the
        // format argument.
        mode.setTitle(activity.getResources().getQuantityString(R.plurals.selected_publication_s,
                activity.selectedCount, activity.selectedCount));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the framework the menu needed no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.pub_list_context_delete: {
                ArrayList<String> pubs = new ArrayList<String>();
                // Checked rows are found by scanning every adapter position, so adapter positions
                // must match the positions the list view checks.
                for (int ix = 0; ix < activity.adapter.getCount(); ++ix)
                    if (listView.isItemChecked(ix))
                        pubs.add(PublicationListActivity.getPubCodeAt(activity, ix));
                Bundle extra = new Bundle();
                extra.putStringArrayList("pubcodes", pubs);
                // Nothing is deleted here. The codes travel to the dialog's listener in the
                // "extra" bundle under "pubcodes".
                ConfirmDialogFragment.ConfirmDialogBuilder builder = ConfirmDialogFragment.builder(new PublicationListActivity.DeleteConfirmListener());
                builder.args.putInt("title", R.string.delete);
                builder.args.putInt("message", R.string.confirm_delete_message);
                builder.args.putInt("action", R.string.delete);
                builder.args.putBundle("extra", extra);
                builder.show(activity);
                mode.finish();
                return true;
            }
            case R.id.pub_list_context_force_download: {
                // The global flag is set even when no checked row passes the status check below.
                ReaderFlags.clearWebViewCache = true;
                for (int ix = 0; ix < activity.adapter.getCount(); ++ix) {
                    if (listView.isItemChecked(ix)) {
                        String pubcode = PublicationListActivity.getPubCodeAt(activity, ix);
                        PublicationTable.PublicationRecord pub = PublicationTable.findByCode(pubcode);
                        // Only records with purchase status 10, which RegistrationListener sets
                        // after a successful registration, are downloaded again. Codes with no
                        // stored record are skipped.
                        if (pub != null && pub.purchaseStatus == 10) {
                            switch (pub.downloadStatus) {
                                case 2:
                                case 7:
                                case 4:
                                case 1:
                                case 3:
                                case 8:
                                case 6:
                                    // The listed download statuses are reset to 0 and saved before
                                    // the download starts. Any other status, such as 0, 5 or 9, is
                                    // left unchanged.
                                    pub.downloadStatus = 0;
                                    PublicationTable.updatePublication(pub);
                                    break;
                            }
                            // The cached publication entry is removed for every qualifying row,
                            // whatever its download status was.
                            Publication.cache.remove(pub.code);
                            PublicationListActivity.downloadPublication(activity, pub);
                        }
                    }
                }
                mode.finish();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // The counter is zeroed here because onItemCheckedStateChanged only adds or subtracts one
        // per change, so the next action mode starts from zero.
        activity.selectedCount = 0;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        if (checked) {
            activity.selectedCount++;
        } else {
            activity.selectedCount--;
        }

        mode.setTitle(activity.getResources().getQuantityString(R.plurals.selected_publication_s,
                activity.selectedCount, activity.selectedCount));
    }
}
