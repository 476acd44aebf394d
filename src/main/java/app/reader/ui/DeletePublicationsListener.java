package app.reader.ui;

import android.content.DialogInterface;

import app.account.purchase.ReaderUtils;

/**
 * Listener that resets the application data including the publications, then returns
 * to the login screen.
 */
public class DeletePublicationsListener implements DialogInterface.OnClickListener
{
    // Reference to the parent dialog
    public final ResetDialogFragment owner;

    public DeletePublicationsListener(ResetDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // Nothing happens if the fragment is already detached. The reset runs before the redirect,
        // and false deletes the publications too.
        androidx.fragment.app.FragmentActivity activity = owner.getActivity();
        if (activity != null) {
            ReaderUtils.resetApplicationData(activity, false);
            ReaderUtils.redirectToLogin(activity);
        }
    }
}
