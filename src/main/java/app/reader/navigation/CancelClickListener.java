/*
 * Closes whichever dialog it is attached to when the button it handles is pressed.
 */
package app.reader.navigation;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {

  public CancelClickListener(PagemarkDialogFragment fragment) {
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
