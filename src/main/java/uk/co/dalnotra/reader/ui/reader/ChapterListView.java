/*
 * Vertical RecyclerView of chapters whose adapter tracks the selected chapter's position.
 * selectChapter moves that selection to the chapter holding a given page and scrolls to it, and
 * setProgressData hands completion counts to the adapter.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.manifest.PublicationStructure;
import app.reader.navigation.ChapterListAdapter;

import java.util.List;

public class ChapterListView extends RecyclerView {
	public ChapterListAdapter chapterAdapter;

	public ChapterListView(Context context, AttributeSet attrs) {
		super(context, attrs, androidx.recyclerview.R.attr.recyclerViewStyle);

		LinearLayoutManager chapterListLayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		setLayoutManager(chapterListLayout);
	}

	public void selectChapter(PublicationStructure.Page page) {
		int chapterOrder = page.publication.order;
		ChapterListAdapter adapter = (ChapterListAdapter)getAdapter();
		// Chapter order doubles as the adapter position; on a change the previous row is redrawn
		// unless it is negative (no selection), then the new one.
		if(chapterOrder != adapter.selected) {
			int oldSelection = adapter.selected;
			if(oldSelection >= 0) {
				adapter.notifyItemChanged(oldSelection);
			}
			adapter.selected = chapterOrder;
			adapter.notifyItemChanged(chapterOrder);
		}
		scrollToPosition(chapterOrder);
	}

	public void setAdapter(ChapterListAdapter adapter) {
		super.setAdapter(adapter);
		// setProgressData relies on this field, so the adapter must be set through this overload
		// rather than the base setAdapter.
		this.chapterAdapter = adapter;
	}

	public void setProgressData(List<Integer> progressData) {
		this.chapterAdapter.completionCounts = progressData;
		this.chapterAdapter.notifyDataSetChanged();
	}
}
