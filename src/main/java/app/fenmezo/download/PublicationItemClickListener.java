/*
 * Opens the publication at the clicked list position. The code at that position is looked up in
 * the publication table, and a found record is passed to openPublication. A code with no record
 * does nothing.
 */
package app.fenmezo.download;

import android.view.View;
import android.widget.AdapterView;

import app.data.sync.PublicationTable;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

public class PublicationItemClickListener implements AdapterView.OnItemClickListener {

   public final PublicationListActivity activity;

   public PublicationItemClickListener(PublicationListActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      String publicationId = PublicationListActivity.getPubCodeAt(activity, position);
      PublicationTable.PublicationRecord pubRec = PublicationTable.findByCode(publicationId);
      if (pubRec != null) {
         PublicationListActivity.openPublication(activity, pubRec);
      }
   }
}
