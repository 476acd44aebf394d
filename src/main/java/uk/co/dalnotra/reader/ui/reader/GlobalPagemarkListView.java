/*
 * Frame that inflates a vertical pagemark list and a close button in onFinishInflate. The close
 * button's click listener is built with this view, and the static getOnFinishListener exposes the
 * listener registered through setOnFinishListener to code that holds only the view.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.navigation.PagemarkAdapter;
import app.reader.navigation.PagemarkListButtonListener;

import uk.velteza.wps.R;

public class GlobalPagemarkListView extends FrameLayout {
	public OnFinishListener onFinishListener;
	public RecyclerView pagemarkRecyclerView;

	public GlobalPagemarkListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		Context context = getContext();
		// The children exist only after this inflation, so setAdapter must not be called before
		// inflation finishes or pagemarkRecyclerView is still null.
		LayoutInflater.from(context).inflate(R.layout.reader_global_pagemark_list_view, this, true);
		this.pagemarkRecyclerView = findViewById(R.id.reader_global_pagemark_list_recyclerview);
		LinearLayoutManager pagemarkListLayout = new LinearLayoutManager(context);
		pagemarkRecyclerView.setLayoutManager(pagemarkListLayout);
		findViewById(R.id.global_pagemark_list_close_button).setOnClickListener(new PagemarkListButtonListener(this));
	}

	public void setAdapter(PagemarkAdapter pagemarkAdapter) {
		this.pagemarkRecyclerView.setAdapter(pagemarkAdapter);
	}

	/**
	 * Returns null until setOnFinishListener has been called.
	 */
	public static OnFinishListener getOnFinishListener(GlobalPagemarkListView view) {
		return view.onFinishListener;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	public interface OnFinishListener {
		void onGlobalPagemarkListFinished();
	}
}
