/*
 * Shows notes in a RecyclerView, one row per PageNote, or a single placeholder row when there are
 * none. Each bound row carries its note as the root view's tag, and one shared NoteClickListener
 * reads that tag on click to tell NoteSelectListener. setNotes replaces the whole list and redraws
 * every row.
 */
package app.reader.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.data.sync.PageNote;
import uk.velteza.wps.R;

/**
 * NoteListAdapter backs the DRAWER RecyclerView in the reader thereby allowing the user to open notes.
 */
public class NoteListAdapter extends RecyclerView.Adapter {
    public interface NoteSelectListener {
        void onNoteSelected(PageNote note);
    }

    public List<PageNote>          notes           = new ArrayList<>();
    /**
     * One listener is shared by all rows and finds the note through the row's tag.
     */
    public View.OnClickListener    itemClickListener = new NoteClickListener(this);
    public NoteSelectListener      listener;

    public void setNotes(List<PageNote> notes) {
        if (notes == null)
            notes = new ArrayList<>();
        this.notes = notes;

        notifyDataSetChanged();
    }

    public NoteListAdapter(NoteSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // an empty list shows a single "no notes" row
        int ourThing =  this.notes.size();
        if (ourThing == 0)
            ourThing = 1;
        return ourThing;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater         inflater   = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.reader_note_list_note_item, parent, false);
        TextView textField = view.findViewById(R.id.reader_note_list_note_item_text);
        View iconImage = view.findViewById(R.id.reader_note_list_note_item_image);

        view.setOnClickListener(this.itemClickListener);

        return new NoteViewHolder(view, textField, iconImage);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoteViewHolder noteViewHolder  = (NoteViewHolder)holder;

        // With no notes, position 0 is the placeholder row: it shows the no-notes text, hides the
        // icon and gets a null tag so clicks on it do nothing.
        boolean hasNotes = !this.notes.isEmpty();

        if (hasNotes)
            noteViewHolder.text.setText(this.notes.get(position).note);
        else
            noteViewHolder.text.setText(R.string.no_notes);
        // INVISIBLE keeps the icon's layout space, so the placeholder text sits where note text
        // would.
        noteViewHolder.image.setVisibility(hasNotes? View.VISIBLE : View.INVISIBLE);
        // The tag is reset on every bind; otherwise a reused holder could keep an older note.
        noteViewHolder.root.setTag(hasNotes? this.notes.get(position) : null);
    }

    static class NoteViewHolder extends RecyclerView.ViewHolder
    {
        public View root;
        public TextView text;
        public View image;

        public NoteViewHolder(View root, TextView text, View image) {
            super(root);
            this.root = root;
            this.text = text;
            this.image = image;
        }
    }
}
