package app.reader.navigation;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * ReaderActivityHolder holds a reader activity together with a paused flag.
 */
public class ReaderActivityHolder {
    public ReaderActivity activity;

    /**
     * Starts unpaused; the holder itself never changes it.
     */
    public boolean paused = false;

    public ReaderActivityHolder(ReaderActivity activity) {
        this.activity = activity;
    }
}
