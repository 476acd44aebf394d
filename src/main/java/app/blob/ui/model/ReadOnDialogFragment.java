package app.blob.ui.model;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import uk.velteza.wps.R;

/**
 * Tells the reader the read-along part is over and the rest is read alone.
 */
public class ReadOnDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in onCreateDialog so the DialogFragment can rebuild it when recreated.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.karaoke_read_on_message);
        // With a null listener, OK only dismisses the dialog.
        builder.setPositiveButton(R.string.dialog_ok, null);
        return builder.create();
    }
}
