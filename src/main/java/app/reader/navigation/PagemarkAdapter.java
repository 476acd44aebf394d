/*
 * Feeds a RecyclerView with a publication's pagemarks, which setPagemarks builds into a flat row
 * list in the book's chapter order. The mode copied from the book's contents granularity decides
 * the layout. Full contents adds a chapter header above each chapter's pagemarks and labels each
 * pagemark with its chapter. Omitted contents lists the pagemarks alone, labelled with the
 * publication title. Each pagemark row and its close button are tagged with the PageMark, so two
 * shared listeners can pass it to Listener as a click or a delete request.
 */
package app.reader.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.sync.PageMark;
import app.data.sync.PageMarkSet;
import app.manifest.Publication;
import app.manifest.PublicationStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

public class PagemarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onPagemarkClicked(PageMark pagemark);
        void onPagemarkDeleteClicked(PageMark pagemark);
    }

    /**
     * Rebuilt by setPagemarks. RecyclerView positions index into this list.
     */
    public List<Row> items = new ArrayList<>();
    public Listener listener;
    public Publication book;
    /**
     * Fixed at construction from the book. setPagemarks and onBindViewHolder both branch on it,
     * which keeps header rows and labels in step.
     */
    public int mode;
    /**
     * Single instances shared by all pagemark rows. Each one reads the clicked pagemark from the
     * view's tag, so no per-row listener is needed.
     */
    public View.OnClickListener rowClickListener = new PagemarkClickListener(this);
    public View.OnClickListener deleteClickListener = new PagemarkDeleteListener(this);

    public void setPagemarks(PageMarkSet pagemarks) {
        // The list is replaced rather than cleared, so passing null pagemarks leaves it empty.
        items = new ArrayList<>();
        if(pagemarks != null) {
            for(PublicationStructure chapter: this.book.getChapters()) {
                List<PageMark> chapterPagemarks = Collections.unmodifiableList(pagemarks.marksByChapter.get(chapter.order));
                // Chapters without pagemarks are skipped entirely, including their header.
                if(chapterPagemarks.isEmpty()) {
                    continue;
                }
                // Headers appear only in full contents mode, so in omitted mode every row is type
                // 1.
                if(mode == Publication.CONTENTS_FULL) {
                    items.add(new Row(chapter));
                }
                for(PageMark pagemark : chapterPagemarks) {
                    items.add(new Row(pagemark));
                }
            }
        }
        // Does a full refresh, since the list was rebuilt from scratch.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = items.get(position);
        switch (holder.getItemViewType()) {
            case 0:
                ((ChapterViewHolder)holder).textView.setText(row.chapter.title);
                break;
            case 1:
                PagemarkViewHolder noteHolder = (PagemarkViewHolder) holder;

                Context context = noteHolder.icon.getContext();
                // The icon depends on the pagemark's type.
                noteHolder.icon.setImageDrawable(ReaderActivity.getPagemarkIcon(context, row.pagemark.type, false));
                // Omitted mode shows the publication title, since it has no chapter headers. Full
                // mode shows the chapter label. Any other mode does not set the label here.
                switch(mode) {
                    case Publication.CONTENTS_OMITTED:
                        noteHolder.chunkName.setText(row.pagemark.page.publication.title);
                        break;
                    case Publication.CONTENTS_FULL:
                        noteHolder.chunkName.setText(row.pagemark.page.chapter.label);
                        break;
                }
                // Both the row and its close button carry the pagemark, so the shared listeners
                // know which one was pressed.
                noteHolder.root.setTag(row.pagemark);
                noteHolder.closeButton.setTag(row.pagemark);
                break;
        }
    }

    public PagemarkAdapter(Publication book, Listener listener) {
        this.book = book;
        this.listener = listener;
        this.mode = book.contentsGranularity;
        // Stable ids rely on getItemId giving each row a fixed id.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        Row row = items.get(position);
        switch (row.type) {
            // Header ids stay below the -1 fallback for non-negative orders. For example, order 0
            // maps to -2 and order 4 maps to -6.
            case 0:
                // chapter headers use negative ids
                return -row.chapter.order - 2;
            case 1:
                return row.pagemark.id;
            default:
                return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Row row = items.get(position);
        return row.type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.reader_global_list_chapter_item, parent, false);
                TextView text = view.findViewById(R.id.reader_global_list_chapter_item_text);
                return new ChapterViewHolder(view, text);
            case 1:
                View pagemarkView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.reader_pagemark_list_pagemark_item, parent, false);
                PagemarkViewHolder noteHolder = new PagemarkViewHolder(pagemarkView);
                noteHolder.icon = pagemarkView.findViewById(R.id.reader_pagemark_list_item_icon);
                noteHolder.chunkName = pagemarkView.findViewById(R.id.reader_pagemark_list_item_chunk_name);
                noteHolder.closeButton = pagemarkView.findViewById(R.id.reader_pagemark_list_item_close_button);
                // The row and the close button get separate listeners, so pressing close reports a
                // delete rather than a pagemark click.
                pagemarkView.setOnClickListener(rowClickListener);
                noteHolder.closeButton.setOnClickListener(deleteClickListener);
                return noteHolder;
            // Unreachable for rows built here, because every Row has type 0 or 1.
            default:
                return null;
        }
    }

    private static class ChapterViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ChapterViewHolder(View view, TextView textView) {
            super(view);
            this.textView = textView;
        }
    }

    /**
     * onCreateViewHolder fills in the icon, label and close button after construction.
     */
    private static class PagemarkViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView icon;
        public TextView chunkName;
        public View closeButton;
        public PagemarkViewHolder(View root) {
            super(root);
            this.root = root;
        }
    }

    /**
     * Holds either a chapter header or a pagemark. type records which field is set and is also the
     * view type.
     */
    private static class Row {
        public int type = 0;
        public PublicationStructure chapter = null;
        public PageMark pagemark = null;

        public Row(PublicationStructure chapter) {
            this.type = 0;
            this.chapter = chapter;
        }

        public Row(PageMark pagemark) {
            this.type = 1;
            this.pagemark = pagemark;
        }
    }
}
