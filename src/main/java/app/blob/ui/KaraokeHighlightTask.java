package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;

/**
 * Posted on each highlight timer tick; turns the page and highlights the word being sung.
 */
public class KaraokeHighlightTask implements Runnable {

    public final BlobKaraokeActivity activity;

    public KaraokeHighlightTask(BlobKaraokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // All work is in the static setPageAndHighlight; this task only carries the activity to
        // it.
        BlobKaraokeActivity.setPageAndHighlight(activity);
    }
}
