/*
 * Toggles a pagemark on the page shown by a PagemarkDialogFragment when one of its list rows is
 * clicked.
 */
package app.reader.navigation;

import android.content.ContentValues;
import android.content.DialogInterface;

import java.util.List;

import app.account.purchase.ReaderUtils;
import app.data.sync.PageMarkColumn;
import app.data.sync.PageMarkType;
import app.manifest.PublicationStructure;

public class MarkClickListener implements DialogInterface.OnClickListener {
  public final PagemarkDialogFragment fragment;

  public MarkClickListener(PagemarkDialogFragment pagemarkDialogFragment) {
    fragment = pagemarkDialogFragment;
  }

  /**
   * The clicked row index maps to a PageMarkType through the adapter; a type already in the
   * adapter's loaded marks is deleted for this publication and page, otherwise a new row storing
   * the type's ordinal is inserted into "pagemarks".
   */
  @Override public void onClick(DialogInterface dialog, int which) {
    PageMarkType pageMarkType = fragment.getAdapter().getItem(which);
    // An index past the last type yields null and the click is ignored.
    if (pageMarkType == null) {
      return;
    }
    List<PageMarkType> addedMarks = fragment.getAdapter().marks;
    if (addedMarks.contains(pageMarkType)) {
      ReaderUtils.deletePagemark(fragment.getPublication().publicationCode,
        fragment.getPage().pageId, pageMarkType.ordinal());
    } else {
      String publicationCode = fragment.getPublication().publicationCode;
      PublicationStructure.Page page = fragment.getPage();

      ContentValues cv = new ContentValues();
      cv.put(PageMarkColumn.PUBLICATION_CODE.columnName, publicationCode);
      cv.put(PageMarkColumn.PAGE_ID.columnName, page.pageId);
      cv.put(PageMarkColumn.MARK.columnName, pageMarkType.ordinal());

      ReaderUtils.getPagemarksDatabase().insert("pagemarks", cv);
    }
  }
}
