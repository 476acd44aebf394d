package app.reader.ui;

import android.content.DialogInterface;

import app.account.purchase.ReaderUtils;

/**
 * Listener that resets the application data while keeping the publications, then returns
 * to the login screen.
 */
public class KeepPublicationsListener implements DialogInterface.OnClickListener
{
    // Reference to the parent dialog
    public final ResetDialogFragment owner;

    public KeepPublicationsListener(ResetDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // Nothing happens if the fragment is already detached. The reset runs before the redirect,
        // and true keeps the publications.
        androidx.fragment.app.FragmentActivity activity = owner.getActivity();
        if (activity != null) {
            ReaderUtils.resetApplicationData(activity, true);
            ReaderUtils.redirectToLogin(activity);
        }
    }
}
