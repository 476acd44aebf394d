package app.reader.ui;

import a.k.a.d;
import a.k.a.n;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import uk.velteza.wps.R;

/**
 * Generic confirm message dialog box
 */
public abstract class ConfirmDialogFragment extends d
{
    /**
     * Get the local bundle.
     *
     * @return bundle
     */
    public Bundle getExtraBundle()
    {
        return i.getBundle("extra");
    }

    /**
     * Creates a dialog to be shown.
     *
     * @param savedInstanceState Saved state of the app.
     *
     * @return Dialog prepared
     */
    @Override
    public Dialog g(Bundle savedInstanceState)
    {
        // This requires arguments to have been set, as ConfirmDialogBuilder.show does; if none
        // were set, args is null and the containsKey calls throw.
        Bundle args = this.i;

        a.a.a.m.a_2 builder =
                new a.a.a.m.a_2(e());

        if (args.containsKey("title")) {
            builder.b(args.getInt("title"));
        }

        // A resource id in "message" takes precedence over the literal "message-str" text.
        if (args.containsKey("message")) {
            builder.a(args.getInt("message"));
        } else if (args.containsKey("message-str")) {
            builder.a_5.h = args.getString("message-str");
        }

        // An "icon" resource id takes precedence over getIconDrawable, which is consulted only
        // when that key is absent.
        if (args.containsKey("icon")) {
            builder.a_5.c = args.getInt("icon");
        } else {
            // can't use an icon resource as we don't have valid resource id
            Drawable iconDrawable = getIconDrawable();
            if (iconDrawable != null) {
                builder.a_5.d = iconDrawable;
            }
        }

        // The confirm label defaults to OK unless the "action" argument supplies a string
        // resource.
        int actionString = R.string.dialog_ok;
        if (args.containsKey("action")) {
            actionString = args.getInt("action");
        }

        builder.b(actionString, new ConfirmClickListener(this));
        // Cancel has no listener, so it only dismisses the dialog.
        builder.a(R.string.dialog_cancel, null);

        return builder.a();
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
        public Bundle arguments = new Bundle();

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
        public void show(a.k.a.j activity)
        {
            n manager = activity.r();
            // Arguments are attached before the fragment is shown, so g reads them when it creates
            // the dialog.
            fragment.f(arguments);
            fragment.a(manager, "confirmdialog");
        }
    }
}
