package app.reader.ui;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import uk.velteza.wps.R;

/**
 * Generic confirm message dialog box
 */
public abstract class ConfirmDialogFragment extends DialogFragment
{
    /**
     * Get the local bundle.
     *
     * @return bundle
     */
    public Bundle getExtraBundle()
    {
        return getArguments().getBundle("extra");
    }

    /**
     * Creates a dialog to be shown.
     *
     * @param savedInstanceState Saved state of the app.
     *
     * @return Dialog prepared
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This requires arguments to have been set, as ConfirmDialogBuilder.show does; if none
        // were set, args is null and the containsKey calls throw.
        Bundle args = getArguments();

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        if (args.containsKey("title")) {
            builder.setTitle(args.getInt("title"));
        }

        // A resource id in "message" takes precedence over the literal "message-str" text.
        if (args.containsKey("message")) {
            builder.setMessage(args.getInt("message"));
        } else if (args.containsKey("message-str")) {
            builder.setMessage(args.getString("message-str"));
        }

        // An "icon" resource id takes precedence over getIconDrawable, which is consulted only
        // when that key is absent.
        if (args.containsKey("icon")) {
            builder.setIcon(args.getInt("icon"));
        } else {
            // can't use an icon resource as we don't have valid resource id
            Drawable iconDrawable = getIconDrawable();
            if (iconDrawable != null) {
                builder.setIcon(iconDrawable);
            }
        }

        // The confirm label defaults to OK unless the "action" argument supplies a string
        // resource.
        int actionString = R.string.dialog_ok;
        if (args.containsKey("action")) {
            actionString = args.getInt("action");
        }

        builder.setPositiveButton(actionString, new ConfirmClickListener(this));
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(R.string.dialog_cancel, null);

        return builder.create();
    }

    /**
     * Concrete class implementing this for a specific function should override this as required,
     * i.e. a DialogFragment for confirming if to logout could return the logout icon.
     * 
     * @return Drawable for icon of the dialog.
     */
    public Drawable getIconDrawable() {
        return null; }

    /**
     * Override this method in your custom class to have processing done upon
     * clicking the OK button.
     *
     * @param activity Activity to perform this action within.
     */
    public abstract void onConfirm(Activity activity);

    /**
     * Create a builder for the basic class using this fragment.
     *
     * @return ConfirmDialogBuilder
     */
    public static ConfirmDialogBuilder builder(ConfirmDialogFragment fragment)
    {
        // The builder's arguments start out empty; a fragment shown this way gets neither a title
        // nor a message.
        return new ConfirmDialogBuilder(fragment, null);
    }

    /**
     * Basic builder class for showing this confirmation dialog box.
     */
    public static class ConfirmDialogBuilder
    {
        // Arguments that will be passed into the fragment
        public Bundle args = new Bundle();

        // The fragment to show when finished.
        public ConfirmDialogFragment fragment;

        public ConfirmDialogBuilder(ConfirmDialogFragment fragment, ConfirmClickListener listener)
        {
            this.fragment = fragment;
        }

        /**
         * Shows this dialog box on the activity
         *
         * @param activity Activity to show it on.
         */
        public void show(FragmentActivity activity)
        {
            FragmentManager manager = activity.getSupportFragmentManager();
            // Arguments are attached before the fragment is shown, so onCreateDialog reads them when it creates
            // the dialog.
            fragment.setArguments(args);
            fragment.show(manager, "confirmdialog");
        }
    }
}
