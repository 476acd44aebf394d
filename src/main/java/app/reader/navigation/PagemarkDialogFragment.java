/*
 * Shows a dialog listing every pagemark type for one page, highlighting the types already stored
 * for it and letting a click add or remove one. onCreateDialog resolves the page from the
 * "page_id" argument and the activity's publication, starts loader 0, and builds the list from a
 * PagemarkAdapter and a MarkClickListener. When the loader delivers the page's pagemark rows,
 * onLoadFinished refills the adapter's marks list, the same list MarkClickListener reads to choose
 * between delete and insert.
 */
package app.reader.navigation;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.account.purchase.ReaderUtils;
import app.data.sync.PageMarkColumn;
import app.data.sync.PageMarkType;
import app.manifest.Publication;
import app.manifest.PublicationStructure;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/**
 * Dialog fragment for toggling pagemarks on a page.
 */
public class PagemarkDialogFragment extends AppCompatDialogFragment implements
  LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Both fields are set in onCreateDialog and read by onCreateLoader and the click listener, so
   * they must be set before the loader starts.
   */
  public Publication publication;
  public PublicationStructure.Page page;

  /**
   * The width is applied after super.onStart() has shown the dialog, as the list gets its layout
   * params only when the dialog lays it out; skipped when it has none.
   */
  @Override public void onStart() {
    super.onStart();
    // widen the pagemark list of the alert dialog
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Dialog fragmentDialog = getDialog();
      if (fragmentDialog instanceof AlertDialog) {
        AlertDialog alertDialog = (AlertDialog) fragmentDialog;
        ListView list = alertDialog.getListView();
        ViewGroup.LayoutParams p = list.getLayoutParams();
        if (p != null) {
          int w = alertDialog.getContext().getResources().
            getDimensionPixelSize(R.dimen.reader_pagemark_dialog_listview_width);
          p.width = w;
          list.setLayoutParams(p);
        }
      }
    }
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Rewinds the cursor, since a loader may deliver a cursor that has already been read.
    cursor.moveToPosition(-1);
    List<PageMarkType> pageMarkTypes = new ArrayList<>();
    while (cursor.moveToNext()) {
      // The mark column is read using the ordinal of PageMarkColumn.MARK as its column index, so
      // the query's columns must come in PageMarkColumn's declared order.
      int ord = cursor.getInt(PageMarkColumn.MARK.ordinal());
      pageMarkTypes.add(PageMarkType.fromOrdinal(ord));
    }

    // The list is cleared and refilled rather than replaced, keeping the same object the click
    // listener reads, and the adapter is then told to redraw the highlights.
    adapter.marks.clear();
    adapter.marks.addAll(pageMarkTypes);
    adapter.notifyDataSetChanged();
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    publication = Publication.fromContext(getActivity());
    // The fragment must be created with a "page_id" argument.
    String pageId = getArguments().getString("page_id");
    try {
      page = publication.getPageById(pageId);
      // The loader is only started once the page is found, because its query needs page.pageId.
      LoaderManager.getInstance(this).initLoader(0, null, this);
    } catch (Publication.MissingItemException e) {
      dismiss();
    }
    adapter = new PagemarkAdapter(getActivity());
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
      R.style.BearDialogThemeNoMinSize);
    builder.setTitle(R.string.add_pagemark_dialog_title);
    // Item clicks pass the row index to MarkClickListener; the negative button only dismisses.
    builder.setAdapter(adapter, new MarkClickListener(this));
    builder.setNegativeButton(R.string.add_pagemark_dialog_cancel, new CancelClickListener(this));
    return builder.create();
  }

  @Override public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    // Selects rows whose publication code and page id both match, with the two ? placeholders
    // bound in that order below.
    String selection =
      String.format("%s = ? AND %s = ?",
        PageMarkColumn.PUBLICATION_CODE.columnName,
        PageMarkColumn.PAGE_ID.columnName);

    return ReaderUtils.queryPagemarks(selection,
      new String[] { publication.publicationCode, page.pageId });
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {

  }

  public PagemarkAdapter adapter;

  PagemarkAdapter getAdapter() {
    return adapter;
  }

  Publication getPublication() {
    return publication;
  }

  PublicationStructure.Page getPage() {
    return page;
  }

  /**
   * Lists all PageMarkType values in declaration order; marks holds the types present on the page
   * and decides which rows are highlighted.
   */
  class PagemarkAdapter extends ArrayAdapter<PageMarkType> {

    public final Context context;
    public final LayoutInflater inflater;
    public List<PageMarkType> marks;

    public PagemarkAdapter(Context context) {
      // getView below inflates its own row layout, so the -1 layout id given here is not used for
      // rows.
      super(context, -1, PageMarkType.values());
      this.context = context;
      inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      marks = new ArrayList<>();
    }

    @Override public int getCount() {
      return PageMarkType.values().length;
    }

    /**
     * Position equals the ordinal, so position 0 is the first declared type; positions past the
     * end give null.
     */
    @Override public PageMarkType getItem(int position) {
      PageMarkType[] vals = PageMarkType.values();
      if (vals.length <= position) {
        return null;
      }
      return vals[position];
    }

    @Override public long getItemId(int position) {
      PageMarkType[] vals = PageMarkType.values();
      if (vals.length <= position) {
        return -1;
      }
      // Ids equal positions, because values() is ordered by ordinal.
      return vals[position].ordinal();
    }

    @Override public View getView(int position, View view, ViewGroup viewGroup) {
      PageMarkType item = getItem(position);
      if (item == null) {
        return null;
      }
      // A fresh row is inflated on each call; the recycled view passed in is not reused.
      view = inflater.inflate(R.layout.pager_pagemark_item, viewGroup, false);
      ImageView iconView = view.findViewById(R.id.mark_list_item_icon);
      TextView labelView = view.findViewById(R.id.mark_list_item_text);
      Drawable icon = ReaderActivity.getPagemarkIcon(context, item, false);
      iconView.setImageDrawable(icon);
      labelView.setText(item.labelResId);
      // Rows for marks already on the page get the selected-item background; the others keep the
      // layout's default.
      if (marks != null && marks.contains(item)) {
        view.setBackgroundColor(
          ContextCompat.getColor(context, R.color.material_selected_item));

      }
      return view;
    }
  }
}
