/*
 * Drives the reader's chapter list, where positions 0 to chapters.size()-1 are chapter rows of
 * view type 0 and the one extra last position is the footer of view type 1. Chapter rows get their
 * click listeners when created and their chapter when bound, and those listeners read the chapter
 * back from the holder to call ChapterListListener. The footer is built in full once per holder,
 * with fixed items plus one row per publication blob, and is never rebound. Completion colours
 * appear only when the book tracks progress per task and completionCounts has been set.
 */
package app.reader.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.manifest.Publication;
import app.manifest.PublicationStructure;
import uk.velteza.wps.R;

/**
 * ChapterListAdapter backs the chapter list RecyclerView in the reader: one row per chapter, followed by
 * a footer with notes, pagemarks, settings, help, the publication's extra items and the library.
 */
public class ChapterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every row and footer listener calls this directly without a null check, so it must be set
     * before any click can arrive.
     */
    public interface ChapterListListener {
        void openChapter(PublicationStructure chapter);
        void showChapterMenu(PublicationStructure chapter);

        void openLibrary();
        void openNotes();
        void openPagemarks();
        void openSettings();
        void openHelp();
    }

    public Publication book;
    /**
     * Taken from the book once in the constructor; its size decides where the footer sits.
     */
    public List<PublicationStructure> chapters;
    /**
     * Completed-task count per chapter, indexed by the same position as chapters; while null, the
     * indicators stay hidden.
     */
    public List<Integer> completionCounts;

    public ChapterListListener listener;
    /**
     * Position of the activated chapter row, or -1 for none, which is its starting value.
     */
    public int                 selected;

    /**
     * True only when the book's progress granularity is task level; decided once at construction.
     */
    public boolean showCompletion;

    public ChapterListAdapter(Publication book, ChapterListListener listener) {
        this.book       = book;
        this.chapters   = book.getChapters();
        this.listener   = listener;

        this.selected   = -1;
        this.showCompletion = (book.progressGranularity == Publication.PROGRESS_TASK_LEVEL);
    }

    @Override
    public int getItemCount() {
        // One more than the chapter count for the footer, so an empty chapter list still shows the
        // footer at position 0.
        return this.chapters.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 chapters, positions 0 to 4 give type 0 and position 5 gives type 1, the footer.
        return (position >= this.chapters.size())?1:0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater         inflater   = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            View view = inflater.inflate(R.layout.reader_chapter_list_item, parent, false);

            ChapterViewHolder holder = new ChapterViewHolder(view);
            ChapterViewHolder.setTitleView(holder, view.findViewById(R.id.reader_chapter_list_view_title_text));
            ChapterViewHolder.setIndicatorView(holder, view.findViewById(R.id.reader_chapter_list_view_completion_indicator));

            // Both listeners keep the holder rather than a position and read its current chapter
            // when clicked.
            view.setOnClickListener(new ChapterItemClickListener(this, holder));
            view.findViewById(R.id.reader_chapter_list_view_button).setOnClickListener(new ChapterItemButtonListener(this, holder));

            return holder;
        } else {
            Context          context    = parent.getContext();
            ViewGroup footer;

            // A fresh footer is inflated for each footer holder, so blob rows are added once per
            // holder and never duplicated by binding.
            footer   = (ViewGroup)inflater.inflate(R.layout.reader_chapter_list_footer_view, parent, false);

            // add built-in items
            footer.findViewById(R.id.reader_chapter_list_footer_notes_item).setOnClickListener(new FooterNotesClickListener(this));
            footer.findViewById(R.id.reader_chapter_list_footer_pagemarks_item).setOnClickListener(new FooterPagemarksClickListener(this));
            footer.findViewById(R.id.reader_chapter_list_footer_settings_item).setOnClickListener(new FooterSettingsClickListener(this));
            footer.findViewById(R.id.reader_chapter_list_footer_help_item).setOnClickListener(new FooterHelpClickListener(this));

            View myLibraryView   = footer.findViewById(R.id.reader_chapter_list_footer_my_library_item);
            View creditsView     = footer.findViewById(R.id.reader_chapter_list_footer_credits_item);

            // add the blobs above the my library item
            int insertionIndex = footer.indexOfChild(myLibraryView);

            // Each blob row goes in at insertionIndex, which then grows by one, so blobs keep
            // their order and all sit just before the library item. If that item starts at child
            // 4, three blobs land at 4, 5 and 6 and the library item moves to 7.
            for (PublicationStructure.Content blob : book.blobs)
            {
                // Inflated against the footer for its layout params but not attached; addView
                // below attaches it.
                View            itemView    = inflater.inflate(R.layout.reader_chapter_list_footer_item, footer, false);
                TextView        textView    = itemView.findViewById(R.id.reader_chapter_list_footer_item_text);
                ImageView       imageView   = itemView.findViewById(R.id.reader_chapter_list_footer_item_image);

                // The item's label comes from blob.menu.name.
                textView.setText(blob.menu.name);
                int drawable;
                // "icon_help" and "icon_about" get their own icons; any other kind falls
                // back to the label icon.
                if ("icon_help".equals(blob.menu.kind)) {
                    drawable = R.drawable.maticon_help_outline_black_24dp;
                } else if ("icon_about".equals(blob.menu.kind)) {
                    drawable = R.drawable.maticon_info_outline_black_24dp;
                } else {
                    drawable = R.drawable.maticon_label_outline_black_24dp;
                }
                imageView.setImageResource(drawable);
                // The listener gets the parent's context, from which it later finds the
                // PublicationActivity that launches the blob.
                itemView.setOnClickListener(new ChapterFooterItemListener(this, context, blob));
                footer.addView(itemView, insertionIndex++);
            }

            // add my library
            myLibraryView.setOnClickListener(new FooterLibraryClickListener(this));

            // finally remove the credits view
            footer.removeView(creditsView);

            // The footer holder has no bind logic; everything it shows is fixed here.
            return new FooterViewHolder(footer);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders keep what onCreateViewHolder built, so binding skips them.
        if (holder.getItemViewType() == 1)
            return;

        ChapterViewHolder          chapterViewHolder  = (ChapterViewHolder)holder;

        // The click and button listeners read this stored chapter when their row is tapped.
        ChapterViewHolder.setChapter(chapterViewHolder, this.chapters.get(position));
        ChapterViewHolder.getTitleView(chapterViewHolder).setText(ChapterViewHolder.getChapter(chapterViewHolder).title);
        // Set on every bind because holders are reused across positions.
        chapterViewHolder.itemView.setActivated(position == this.selected);
        if (showCompletion && completionCounts != null) {
            ChapterViewHolder.getIndicatorView(chapterViewHolder).setVisibility(View.VISIBLE);
            // This chapter's task total, compared below with completionCounts at the same
            // position.
            final int count = ChapterViewHolder.getChapter(chapterViewHolder).tasks.size();
            int selectedColourID = 0;
            // A chapter with no tasks is shown as untracked instead of complete.
            if (count == 0) {
                selectedColourID = R.color.chapter_completion_indicator_untracked;
            } else {
                // Complete once the count reaches the task total. For example, 10 of 10 tasks is
                // complete and 9 of 10 is incomplete.
                if (completionCounts.get(position) >= count)
                    selectedColourID = R.color.chapter_completion_indicator_complete;
                else
                    selectedColourID = R.color.chapter_completion_indicator_incomplete;
            }
            // The colour resource id is resolved against the indicator's own context before it is
            // applied.
            ChapterViewHolder.getIndicatorView(chapterViewHolder).setBackgroundColor(ContextCompat.getColor(ChapterViewHolder.getIndicatorView(chapterViewHolder).getContext(), selectedColourID));
        } else {
            // GONE removes the indicator's space entirely while completion is not shown.
            ChapterViewHolder.getIndicatorView(chapterViewHolder).setVisibility(View.GONE);
        }
    }

    /**
     * Holds a chapter row's views and the chapter last bound to it; the static accessors read and
     * write those fields, and each setter returns the value it stored.
     */
    static class ChapterViewHolder extends RecyclerView.ViewHolder
    {

        public PublicationStructure chapter;
        public TextView titleView;
        public View indicatorView;

        public ChapterViewHolder(View itemView) {
            super(itemView);
        }

        public static PublicationStructure getChapter(ChapterViewHolder v) {
            return v.chapter;
        }

        public static PublicationStructure setChapter(ChapterViewHolder v, PublicationStructure s) {
            v.chapter = s;
            return s;
        }

        public static TextView getTitleView(ChapterViewHolder v) {
            return v.titleView;
        }

        public static TextView setTitleView(ChapterViewHolder v, TextView t) {
            v.titleView = t;
            return t;
        }

        public static View getIndicatorView(ChapterViewHolder v) {
            return v.indicatorView;
        }

        public static View setIndicatorView(ChapterViewHolder v, View vv) {
            v.indicatorView = vv;
            return vv;
        }
    }

    /**
     * Carries the prebuilt footer view and needs no fields because the footer is never rebound.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder
    {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
