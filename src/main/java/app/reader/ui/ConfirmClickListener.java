package app.reader.ui;

import android.content.DialogInterface;

/**
 * Listener for the confirmation button that notifies the confirmation dialog when the button
 * is pressed.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener
{
    // Reference to the parent dialog
    public final ConfirmDialogFragment owner;

    public ConfirmClickListener(ConfirmDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // The activity is null when the fragment is no longer attached, and in that case the
        // confirmation is silently dropped.
        androidx.fragment.app.FragmentActivity activity = owner.getActivity();

        if (activity != null) {
            owner.onConfirm(activity);
        }
    }
}
