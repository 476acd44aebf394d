/*
 * Click handler that opens the activation code form from the publication list activity it holds,
 * passing null as the last argument to startFenmezoForm; the clicked view is ignored.
 */
package app.fenmezo.download;

import android.view.View;

import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

public class PublicationActivationClickListener implements View.OnClickListener {
   public final PublicationListActivity activity;

   public PublicationActivationClickListener(PublicationListActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      PublicationListActivity.startFenmezoForm(activity, AuthenticatedFenmezoActivity.FenmezoForm.ACTIVATION_CODE, null);
   }
}
