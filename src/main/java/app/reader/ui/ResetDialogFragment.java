package app.reader.ui;

import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import uk.velteza.wps.R;

/**
 * Reset dialog box, asks confirmation from the user before performing a destructive reset.
 */
public class ResetDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(),
                                R.style.BearResetDialogTheme);
        builder.setTitle(R.string.menu_reset);
        builder.setMessage(R.string.confirm_reset_message_tracked_recording_enabled);
        builder.setPositiveButton(
                R.string.confirm_reset_delete_publications_button,
                new DeletePublicationsListener(this));

        // Neutral button that keeps the publications.
        KeepPublicationsListener keepListener = new KeepPublicationsListener(this);
        // The neutral button's text and listener are set between the delete action and cancel.
        builder.setNeutralButton(R.string.confirm_reset_keep_publications_button, keepListener);

        builder.setNegativeButton(R.string.dialog_cancel, null);

        return builder.create();
    }
}
