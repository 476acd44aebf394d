/*
 * Handles the positive button of an ErrorDialogFragment. The activity is looked up at click time,
 * and nothing happens if the fragment is no longer attached.
 */
package app.fenmezo.web;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK button of the error dialog: ends the activity with Activity.RESULT_CANCELED.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    public final FenmezoWebActivity.ErrorDialogFragment fragment;

    public DismissClickListener(FenmezoWebActivity.ErrorDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        Activity activity = this.fragment.getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
