package app.reader.ui;

import a.k.a.d;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import uk.velteza.wps.R;

/**
 * Reset dialog box, asks confirmation from the user before performing a destructive reset.
 */
public class ResetDialogFragment extends d
{
    @Override
    public Dialog g(Bundle savedInstanceState)
    {
        a.a.a.m.a_2 builder =
                new a.a.a.m.a_2(e(),
                                R.style.BearResetDialogTheme);
        builder.b(R.string.menu_reset);
        builder.a(R.string.confirm_reset_message_tracked_recording_enabled);
        builder.b(
                R.string.confirm_reset_delete_publications_button,
                new DeletePublicationsListener(this));

        // Neutral button that keeps the publications.
        KeepPublicationsListener keepListener = new KeepPublicationsListener(this);
        AlertController.a_2 params = builder.a_5;
        // The neutral button's text and listener are set directly on the alert parameters, between
        // the delete action and cancel.
        params.o = params.a.getText(R.string.confirm_reset_keep_publications_button);
        builder.a_5.q = keepListener;

        builder.a(R.string.dialog_cancel, null);

        return builder.a();
    }
}
