/*
 * Feeds a RecyclerView of chapter labels for the chapter contents list, marking one row as
 * activated and showing a pagemark icon beside chapters that have pagemarks. setItems replaces the
 * list and clears the selection, while selectItem moves the activated row by notifying only the
 * old and new positions. Each bound row's root view carries its chapter as a tag, and one shared
 * ContentsItemClickListener reads that tag on click and hands the chapter to ContentsItemListener.
 * The pagemarks field is read at bind time, so rows reflect a change to it only after they are
 * rebound.
 */
package app.reader.navigation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.manifest.PublicationStructure;
import app.data.sync.PageMarkSet;
import app.data.sync.PageMarkType;
import app.account.purchase.ReaderUtils;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

public class ChapterContentsAdapter extends RecyclerView.Adapter {

    public interface ContentsItemListener {
        void onItemSelected(PublicationStructure.Chapter item);
    }

    public ContentsItemListener listener;
    /**
     * Starts empty, so getItemCount is 0 until setItems is called.
     */
    public List<PublicationStructure.Chapter> items = new ArrayList<>();
    /**
     * One listener instance is shared by every row; it finds the tapped chapter through the row's
     * tag set in onBindViewHolder, not through the holder.
     */
    public View.OnClickListener itemClickListener = new ContentsItemClickListener(this);
    /**
     * Adapter position of the activated row, or -1 when no row is activated.
     */
    public int selectedPosition;
    /**
     * While null, no row shows a pagemark icon.
     */
    public PageMarkSet pagemarks;

    public ChapterContentsAdapter(ContentsItemListener listener) {
        this.listener = listener;
        // Stable ids come from getItemId, which returns each chapter's level.
        setHasStableIds(true);
    }

    public void setItems(PublicationStructure publication) {
        this.items = publication.chapters;
        // The old selection is dropped because its position may not match any chapter in the new
        // list.
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void selectItem(PublicationStructure.Chapter chapter) {
        int newSelection = -1;
        // A chapter is accepted only if its index is within the list and the item at that index is
        // the very same object, so a chapter from another list gives -1 and clears the selection.
        // For example, a chapter with index 3 in a 2-item list clears it.
        if (chapter != null && chapter.index < items.size() && items.get(chapter.index) == chapter) {
            newSelection = chapter.index;
        }
        // Nothing is redrawn when the selection is unchanged, including when it stays at -1.
        if (newSelection == this.selectedPosition)
            return;
        // The old row is rebound first so it loses its activated state, then the new row is
        // rebound to gain it.
        if (this.selectedPosition >= 0)
            notifyItemChanged(this.selectedPosition);
        this.selectedPosition = newSelection;
        if (this.selectedPosition >= 0)
            notifyItemChanged(this.selectedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.reader_chapter_contents_chunk_item, parent, false);
        view.setOnClickListener(this.itemClickListener);

        ContentsViewHolder holder = new ContentsViewHolder(view);
        holder.title = view.findViewById(R.id.reader_chapter_contents_chunk_item_text);
        holder.pagemarkIcon = view.findViewById(R.id.reader_chapter_contents_chunk_item_pagemark);

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContentsViewHolder contentsHolder  = (ContentsViewHolder)holder;
        final PublicationStructure.Chapter chapter = items.get(position);

        contentsHolder.title.setText(chapter.label);
        // ContentsItemClickListener reads this tag to learn which chapter was tapped.
        contentsHolder.root.setTag(chapter);
        // Set on every bind because holders are reused across positions.
        contentsHolder.root.setActivated(position == selectedPosition);

        if (pagemarks != null) {
            // The pagemark types are looked up under this chapter's level.
            Set<PageMarkType> pagemarkTypes = Collections.unmodifiableSet(pagemarks.typeSetsByPage.get(chapter.level));
            if (!pagemarkTypes.isEmpty()) {
                Context context = contentsHolder.pagemarkIcon.getContext();
                final Drawable icon;

                // A single type uses that type's own icon; two or more types share one combined
                // icon.
                if (pagemarkTypes.size() == 1) {
                    icon = ReaderActivity.getPagemarkIcon(context, pagemarkTypes.iterator().next(), true);
                } else {
                    // The combined icon lives in the activity's icon cache, so it is built once
                    // and the same Drawable is reused on later binds.
                    ReaderActivity activity = ReaderActivity.findActivity(context);
                    if (activity != null) {
                        DrawableCache iconCache = activity.pagemarkIcons;
                        Map<Integer, Drawable> icons = iconCache.getCache(true);
                        // the multiple-pagemarks icon is cached under the key -1
                        Integer key = -1;
                        if (!icons.containsKey(key)) {
                            icons.put(key, ReaderUtils.createPagemarkIcon(iconCache.context, R.drawable.maticon_collections_bookmark_black_24dp, true));
                        }
                        icon = icons.get(key);
                    } else {
                        String message = "getMultiplePagemarksIcon called without a ReaderActivity: (context was " + context + " )";
                        // When no ReaderActivity is found behind the context, a plain
                        // primary-colour drawable is shown instead of the combined icon.
                        icon = new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
                    }
                }
                contentsHolder.pagemarkIcon.setImageDrawable(icon);
                contentsHolder.pagemarkIcon.setVisibility(View.VISIBLE);
                // Returning here skips the INVISIBLE step below, which handles both a null
                // pagemarks field and an empty type set.
                return;
            }
        }
        // INVISIBLE keeps the icon's layout space; it must be set on each bind so a reused holder
        // drops an old icon.
        contentsHolder.pagemarkIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public long getItemId(int position) {
        // Because the id is the chapter's level, levels must differ between chapters for stable
        // ids to hold.
        return items.get(position).level;
    }

    static class ContentsViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public ImageView pagemarkIcon;
        /**
         * The row's root view, which carries both the chapter tag and the activated state.
         */
        public View root;

        public ContentsViewHolder(View root) {
            super(root);
            this.root = root;
        }
    }
}
