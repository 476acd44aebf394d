package app.reader.navigation;

import android.view.View;

import app.manifest.PublicationStructure;

/**
 * ContentsItemClickListener is the click handler for items in the chapter contents drawer. It
 * passes the tapped item on to the adapter's listener.
 */
public class ContentsItemClickListener implements View.OnClickListener {
    /**
     * Delivers the tapped chapter to the adapter's listener, which may be null.
     */
    public final ChapterContentsAdapter owner;

    public ContentsItemClickListener(ChapterContentsAdapter chapterContentsAdapter) {
        this.owner = chapterContentsAdapter;
    }

    @Override
    public void onClick(View v) {
        if (owner.listener == null)
            return;

        final Object tag = v.getTag();
        // Clicks on rows without a Chapter tag are ignored.
        if (!(tag instanceof PublicationStructure.Chapter))
            return;

        final PublicationStructure.Chapter chapter = (PublicationStructure.Chapter)tag;
        owner.listener.onItemSelected(chapter);
    }
}
