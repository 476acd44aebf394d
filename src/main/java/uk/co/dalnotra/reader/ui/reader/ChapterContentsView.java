/*
 * Shows one chapter's details in the reader: title, a task-completion bar and percent, an optional
 * performance bar for chapters with an assessment quiz, the chapter's chunks and its notes. The
 * layout is inflated in onFinishInflate and the two adapters arrive through setAdapters. Only
 * after both can bindChapter run, since it touches views and adapters. Progress and performance
 * data may arrive before or after binding; their setters store the data and refresh only when a
 * chapter is bound, and each update hides its bar while its data is still null.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.sync.NotesByPage;
import app.data.sync.PageMarkSet;
import app.manifest.Publication;
import app.manifest.PublicationStructure;
import app.reader.navigation.ChapterContentsAdapter;
import app.reader.navigation.ChapterContentsClickListener;
import app.reader.navigation.NoteListAdapter;
import app.reader.navigation.PagemarkLoaders;

import java.util.Collections;
import java.util.List;

import uk.velteza.wps.R;

public class ChapterContentsView extends FrameLayout {
	public PublicationStructure boundChapter;
	public OnFinishListener onFinishListener;
	public ProgressBar chunkProgressBar;
	public ProgressBar performanceBar;
	public RecyclerView chunkList;
	public RecyclerView noteList;
	public ChapterContentsAdapter chunkAdapter;
	public NoteListAdapter noteAdapter;
	public List<Integer> progressData;
	public List<PagemarkLoaders.ChapterProgress> performanceData;
	public NotesByPage notesData;
	public TextView chapterTitle;
	public TextView progressNumber;
	public TextView performanceNumber;
	public View performanceView;
	public View performanceSpacer1;
	public View performanceSpacer2;
	public View metricsInnerSpacer;
	public View performanceAndProgressDivider;
	public View performanceAndProgress;

	/**
	 * Chunk granularity read from the publication settings at construction: CONTENTS_OMITTED hides
	 * the chunk list, and CONTENTS_FULL fills it on each bind.
	 */
	public int displayMode;
	public Publication settings;

	public ChapterContentsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		settings = Publication.fromContext(context);
		displayMode = settings.contentsGranularity;
	}

	/**
	 * Rounds progress as a share of max to a whole percent with Math.rint, which rounds halves to
	 * even: 3 of 8 is 37.5 and shows "38", while 1 of 8 is 12.5 and shows "12".
	 */
	public final String formatPercent(int max, int progress) {
		return String.valueOf((int)Math.rint((double)progress * 100.0 / (double)max));
	}

	public void bindChapter(PublicationStructure chapter) {
		// Binding the same chapter object again returns early, so chunk items are not reloaded.
		if(chapter == boundChapter) return;
		boundChapter = chapter;
		chapterTitle.setText(chapter.title);
		updateProgress();
		updatePerformance();
		// Chunk items are loaded only in CONTENTS_FULL mode; other modes leave the adapter
		// untouched.
		if(displayMode == Publication.CONTENTS_FULL) {
			chunkAdapter.setItems(chapter);
		}
		updateNotes();
	}

	public PublicationStructure getBoundChapter() {
		return boundChapter;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Children are inflated into this frame, so every findViewById below depends on this call
		// coming first.
		LayoutInflater.from(getContext()).inflate(R.layout.reader_chapter_contents_view, this, true);
		chapterTitle = findViewById(R.id.reader_chapter_contents_chapter_title);
		progressNumber = findViewById(R.id.reader_chapter_contents_progress_number);
		performanceNumber = findViewById(R.id.reader_chapter_contents_performance_number);
		chunkProgressBar = findViewById(R.id.reader_chapter_contents_progress_bar);
		performanceBar = findViewById(R.id.reader_chapter_contents_performance_bar);
		performanceView = findViewById(R.id.reader_chapter_contents_performance);
		performanceSpacer1 = findViewById(R.id.reader_chapter_contents_performance_substitute_spacer_1);
		performanceSpacer2 = findViewById(R.id.reader_chapter_contents_performance_substitute_spacer_2);
		metricsInnerSpacer = findViewById(R.id.reader_chapter_contents_metrics_inner_spacer);
		performanceView = findViewById(R.id.reader_chapter_contents_performance);
		performanceAndProgress = findViewById(R.id.reader_chapter_contents_performance_and_progress);
		performanceAndProgressDivider = findViewById(R.id.reader_chapter_contents_performance_and_progress_divider);
		chunkList = findViewById(R.id.reader_chapter_contents_chunk_list);
		LinearLayoutManager chunkListLayout = new LinearLayoutManager(getContext());
		chunkList.setLayoutManager(chunkListLayout);
		chunkList.setItemAnimator(null);
		chunkList.setNestedScrollingEnabled(false);
		if(displayMode == Publication.CONTENTS_OMITTED) {
			chunkList.setVisibility(GONE);
			findViewById(R.id.reader_chapter_contents_chunk_list_divider).setVisibility(GONE);
		}
		noteList = findViewById(R.id.reader_chapter_contents_note_list);
		LinearLayoutManager noteListLayout = new LinearLayoutManager(getContext());
		noteList.setLayoutManager(noteListLayout);
		noteList.setNestedScrollingEnabled(false);
		findViewById(R.id.reader_chapter_contents_note_list_close_button).setOnClickListener(new ChapterContentsClickListener(this));
	}

	public final void updateNotes() {
		List chapterNotes = null;
		PublicationStructure chapter = boundChapter;
		if(chapter != null && notesData != null) {
			// Notes are looked up by the chapter's order; with no chapter or no notes data the
			// note adapter receives null.
			chapterNotes = Collections.unmodifiableList(notesData.notesByPage.get(chapter.order));
		}
		noteAdapter.setNotes(chapterNotes);
	}

	public final void updatePerformance() {
		// A chapter without an assessmentQuizId shows spacers in place of the performance view.
		if(boundChapter.assessmentQuizId == null) {
			performanceView.setVisibility(GONE);
			performanceSpacer1.setVisibility(VISIBLE);
			performanceSpacer2.setVisibility(VISIBLE);
			metricsInnerSpacer.setVisibility(GONE);
		} else {
			performanceView.setVisibility(VISIBLE);
			performanceSpacer1.setVisibility(GONE);
			performanceSpacer2.setVisibility(GONE);
			metricsInnerSpacer.setVisibility(VISIBLE);
			// Until performance data arrives the bar and number are invisible but still take their
			// space.
			if(performanceData == null) {
				performanceBar.setVisibility(INVISIBLE);
				performanceNumber.setVisibility(INVISIBLE);
			} else {
				PagemarkLoaders.ChapterProgress chapterProgress = performanceData.get(boundChapter.order);
				// A chapter with no entry shows an empty bar (max 1, progress 0) and "--" instead
				// of a percent.
				if(chapterProgress == null) {
					performanceBar.setMax(1);
					performanceBar.setProgress(0);
					performanceNumber.setText("--");
				} else {
					performanceBar.setMax(chapterProgress.total);
					performanceBar.setProgress(chapterProgress.completed);
					performanceNumber.setText(formatPercent(chapterProgress.total, chapterProgress.completed));
				}
				performanceBar.setVisibility(VISIBLE);
				performanceNumber.setVisibility(VISIBLE);
			}
		}
	}

	public final void updateProgress() {
		int chapterSize = boundChapter.tasks.size();
		// A chapter with no tasks hides the whole progress and performance block, which also keeps
		// formatPercent from dividing by zero here.
		if(chapterSize == 0) {
			performanceAndProgress.setVisibility(GONE);
			performanceAndProgressDivider.setVisibility(GONE);
		} else {
			// Without data only the bar and number turn invisible; the surrounding block keeps
			// whatever visibility it already had.
			if(progressData == null) {
				chunkProgressBar.setVisibility(INVISIBLE);
				progressNumber.setVisibility(INVISIBLE);
			} else {
				// progressData is indexed by chapter order and holds completed task counts; for
				// example 3 of 12 tasks sets the bar to 3/12 and shows "25".
				int progress = progressData.get(boundChapter.order);
				chunkProgressBar.setMax(chapterSize);
				chunkProgressBar.setProgress(progress);
				progressNumber.setText(formatPercent(chapterSize, progress));
				chunkProgressBar.setVisibility(VISIBLE);
				progressNumber.setVisibility(VISIBLE);
				performanceAndProgress.setVisibility(VISIBLE);
				performanceAndProgressDivider.setVisibility(VISIBLE);
			}
		}
	}

	public void restoreChapter(Bundle savedState) {
		if(savedState == null) return;
		// -1 means no chapter was saved; an order the publication no longer contains throws
		// MissingItemException and is ignored, leaving the view unbound.
		int chapterOrder = savedState.getInt("chapter_info_chapter", -1);
		if(chapterOrder != -1) {
			try {
				PublicationStructure chapter = settings.getChapter(chapterOrder);
				bindChapter(chapter);
			} catch(Publication.MissingItemException ex) {
			}
		}
	}

	public void saveChapter(Bundle destination) {
		// Stores -1 when nothing is bound, matching the sentinel restoreChapter checks; the value
		// is boxed as an Integer, which getInt reads back.
		int chapterOrder = boundChapter == null ? -1 : boundChapter.order;
		destination.putSerializable("chapter_info_chapter", chapterOrder);
	}

	/**
	 * Must run after onFinishInflate, because it sets the adapters on the inflated lists.
	 */
	public void setAdapters(ChapterContentsAdapter chunkAdapter, NoteListAdapter noteAdapter) {
		this.chunkAdapter = chunkAdapter;
		this.chunkList.setAdapter(chunkAdapter);
		this.noteAdapter = noteAdapter;
		this.noteList.setAdapter(noteAdapter);
	}

	public void setHighlightedChunk(PublicationStructure.Chapter chunk) {
		this.chunkAdapter.selectItem(chunk);
	}

	public void setNotesData(NotesByPage notesData) {
		this.notesData = notesData;
		updateNotes();
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	public void setPagemarksData(PageMarkSet pagemarkData) {
		// Pagemarks go straight into the chunk adapter and every row is redrawn; the header
		// sections are left as they are.
		this.chunkAdapter.pagemarks = pagemarkData;
		this.chunkAdapter.notifyDataSetChanged();
	}
	public void setPerformanceData(List<PagemarkLoaders.ChapterProgress> data) {
		this.performanceData = data;
		if(boundChapter != null) {
			updatePerformance();
		}
	}

	public void setProgressData(List<Integer> progressData) {
		this.progressData = progressData;
		if(boundChapter != null) {
			updateProgress();
		}
	}

	/**
	 * Returns the listener stored by setOnFinishListener, or null if none was set.
	 */
	public static OnFinishListener getOnFinishListener(ChapterContentsView view) {
		return view.onFinishListener;
	}

	public interface OnFinishListener {
		void onChapterContentsFinished();
	}
}
