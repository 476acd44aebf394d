/*
 * Handles the PIN dialog's OK button: when the entered text equals a fixed code, it opens the
 * development menu through the reader activity's menu controller.
 */
package app.reader.navigation;

import android.content.DialogInterface;
import android.widget.EditText;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

public class PinConfirmListener implements DialogInterface.OnClickListener {
    public final ReaderMenu.PinDialogFragment dialog;
    public final EditText pinField;

    public PinConfirmListener(ReaderMenu.PinDialogFragment dialog, EditText pinField) {
        this.dialog = dialog;
        this.pinField = pinField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ReaderActivity activity = (ReaderActivity) this.dialog.getActivity();
        // The fragment may no longer be attached to an activity, and then nothing happens.
        if (activity == null) {
            return;
        }

        String enteredValue = pinField.getText().toString();
        // Only an exact match opens the menu; any other input, including empty text, is ignored.
        if (enteredValue.equals("6830")) {
            activity.getMenuController().showDevelMenu();
        }
    }
}
