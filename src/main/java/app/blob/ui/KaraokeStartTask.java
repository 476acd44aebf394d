package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;

/**
 * Posted on each highlight timer tick; turns the page and highlights the word being sung.
 */
public class KaraokeStartTask implements Runnable {

    public final BlobKaraokeActivity activity;

    public KaraokeStartTask(BlobKaraokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        BlobKaraokeActivity.setPageAndHighlight(activity);
    }
}
