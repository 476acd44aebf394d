/*
 * Shows a one-button message dialog whose title and message travel in the fragment's argument
 * bundle. Each static show overload ends in the FragmentManager version, which builds the
 * fragment, stores the strings under the keys onCreateDialog reads back, and shows it under the
 * tag messagedialog. An IllegalStateException from show is caught and dropped, so the dialog then
 * simply does not appear.
 */
package app.reader.ui;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import uk.velteza.wps.R;

public class MessageDialogFragment extends DialogFragment
{
    /**
     * This looks up the manager through the fragment's getFragmentManager() and delegates to the manager
     * overload.
     */
    public static  void show(Fragment fragment, String title, String message)
    {
        show(fragment.getFragmentManager(), title, message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // These keys must match those stored by the FragmentManager overload of show; a missing
        // key gives a null title or message.
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));

        // With a null listener, OK only dismisses the dialog.
        builder.setPositiveButton(R.string.dialog_ok, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public static void show(FragmentManager manager, String title, String message)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);

        try {
            fragment.show(manager, "messagedialog");
        }
        catch (IllegalStateException e) {
            // The activity has probably gone away, so the failure is ignored.
            String line = "failed to show MessageDialogFragment (Activity has probably gone away):\n" + title + "\n" + message;
        }
    }

    public static void show(FragmentActivity activity, String title, String message)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        show(fm, title, message);
    }
}
