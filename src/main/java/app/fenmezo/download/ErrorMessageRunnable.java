/*
 * Builds and shows an error dialog on the UI thread for a download or extraction failure. The
 * message gains a publication code line when the code is non-null and a version line when the
 * version is not -1. Nothing is shown if the fragment is no longer attached to an activity.
 */
package app.fenmezo.download;

import androidx.fragment.app.FragmentActivity;

import app.reader.ui.MessageDialogFragment;

public class ErrorMessageRunnable implements Runnable {
    public final ExtractionFragment fragment;
    public final String message;
    public final String publicationCode;
    public final int version;
    public final String title;

    public ErrorMessageRunnable(ExtractionFragment fragment, String message, String publicationCode, int version, String title) {
        this.fragment = fragment;
        this.message = message;
        this.publicationCode = publicationCode;
        this.version = version;
        this.title = title;
    }

    @Override
    public void run() {
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        StringBuilder messageText = new StringBuilder(this.message);
        if (this.publicationCode != null) {
            messageText.append("\npublication code: ");
            messageText.append(this.publicationCode);
        }
        // -1 marks an unknown version, so that line is left out; version 12 appends "\nversion:
        // 12".
        if (this.version != -1) {
            messageText.append("\nversion: ");
            messageText.append(this.version);
        }
        MessageDialogFragment.show(activity, this.title, messageText.toString());
    }
}
