/*
 * Frame that inflates a vertical note list and a close button in onFinishInflate. The close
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

import app.reader.navigation.GlobalNoteListAdapter;
import app.reader.navigation.NoteListButtonListener;

import uk.velteza.wps.R;

public class GlobalNoteListView extends FrameLayout {
	public RecyclerView noteRecyclerView;
	public OnFinishListener onFinishListener;

	public GlobalNoteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		Context context = getContext();
		// The children exist only after this inflation, so setAdapter must not be called before
		// inflation finishes or the list field is still null.
		LayoutInflater.from(context).inflate(R.layout.reader_global_note_list_view, this, true);
		noteRecyclerView = findViewById(R.id.reader_global_note_list_recyclerview);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		noteRecyclerView.setLayoutManager(manager);
		findViewById(R.id.global_note_list_close_button).setOnClickListener(new NoteListButtonListener(this));
	}

	public void setAdapter(GlobalNoteListAdapter noteAdapter) {
		noteRecyclerView.setAdapter(noteAdapter);
	}

	/**
	 * Returns null until setOnFinishListener has been called.
	 */
	public static OnFinishListener getOnFinishListener(GlobalNoteListView view) {
		return view.onFinishListener;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	public interface OnFinishListener {
		void onGlobalNoteListFinished();
	}
}
