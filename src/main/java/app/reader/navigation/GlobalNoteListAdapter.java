/*
 * Feeds a RecyclerView with the publication's notes, grouped under chapter headings. setNotes
 * flattens the notes into one list of rows in the book's chapter order, and the RecyclerView
 * callbacks read that list by position. Each row is either a chapter header (view type 0) or a
 * note (view type 1). Note rows are tagged with their PageNote and share one click listener. Ids
 * are stable, and headers are given negative ids.
 */
package app.reader.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.sync.NotesByPage;
import app.data.sync.PageNote;
import app.manifest.Publication;
import app.manifest.PublicationStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.velteza.wps.R;

public class GlobalNoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface Listener {
        public void onNoteClicked(PageNote note);
    }

    /**
     * Flat display list rebuilt by setNotes. Every position that RecyclerView passes in indexes
     * into this list.
     */
    public List<Row> items = new ArrayList<>();
    public Listener listener;
    public Publication book;
    /**
     * One listener instance is shared by every note row view that onCreateViewHolder creates.
     */
    public View.OnClickListener itemClickListener = new NoteActionClickListener(this);

    public void setNotes(NotesByPage notes) {
        // A fresh list replaces the old one, so passing null notes leaves the adapter empty.
        items = new ArrayList<>();
        if(notes != null) {
            for(PublicationStructure chapter: this.book.getChapters()) {
                List<PageNote> chapterNotes = Collections.unmodifiableList(notes.notesByPage.get(chapter.order));
                // Chapters with no notes get no header row.
                if(chapterNotes.isEmpty()) {
                    continue;
                }
                items.add(new Row(chapter));
                for(PageNote note : chapterNotes) {
                    items.add(new Row(note));
                }
            }
        }
        // The whole list is redrawn because the rows are rebuilt rather than diffed.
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
                NoteViewHolder noteHolder = (NoteViewHolder) holder;
                noteHolder.textView.setText(row.note.note);
                // The tag lets code that receives the clicked view read this row's note.
                noteHolder.root.setTag(row.note);
                break;
        }
    }

    public GlobalNoteListAdapter(Publication book, Listener listener) {
        this.book = book;
        this.listener = listener;
        // Stable ids require getItemId to give each row a fixed id across setNotes calls.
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
            // Subtracting 2 keeps header ids below -1 for non-negative orders. For example, order
            // 0 gives -2 and order 3 gives -5, so headers never equal the -1 fallback.
            case 0:
                // chapter headers use negative ids
                return -row.chapter.order - 2;
            case 1:
                return row.note.id;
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
                View noteView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.reader_note_list_note_item, parent, false);
                TextView noteText = noteView.findViewById(R.id.reader_note_list_note_item_text);
                noteView.setOnClickListener(itemClickListener);
                return new NoteViewHolder(noteView, noteText);
            // Only view types 0 and 1 come from getItemViewType, because every Row is built as one
            // or the other.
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

    private static class NoteViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView textView;
        public NoteViewHolder(View root, TextView textView) {
            super(root);
            this.root = root;
            this.textView = textView;
        }
    }

    /**
     * Holds either a chapter header or a note. type records which field is set and doubles as the
     * view type.
     */
    private static class Row {
        public int type = 0;
        public PublicationStructure chapter = null;
        public PageNote note = null;

        public Row(PublicationStructure chapter) {
            this.type = 0;
            this.chapter = chapter;
        }

        public Row(PageNote note) {
            this.type = 1;
            this.note = note;
        }
    }
}
