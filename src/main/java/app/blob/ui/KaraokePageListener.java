/*
 * Reacts to karaoke page changes: maps the pager position to a content page, shows play and
 * restart only before highlighted pages begin, completes the task on the last page and moves the
 * position marker.
 */
package app.blob.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.velteza.wps.R;

public class KaraokePageListener extends ViewPager.SimpleOnPageChangeListener {

    public final BlobKaraokeActivity activity;

    public KaraokePageListener(BlobKaraokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Reversed adapters count from the other end: with 4 pages reversed, pager position 0 is
        // page 3.
        int pageIndex = activity.pageAdapter.toDisplayIndex(position);

        final View playButton = activity.findViewById(R.id.blob_btn_playpause);
        final View replayButton = activity.findViewById(R.id.blob_btn_restart);
        // Example: firstHighlightIndex 2 leaves the buttons visible on pages 0 and 1 and hides
        // them from page 2 on; -1 keeps them visible on every page.
        int hiddenIndex = activity.firstHighlightIndex==-1 || pageIndex < activity.firstHighlightIndex ? View.VISIBLE : View.GONE;
        playButton.setVisibility(hiddenIndex);
        replayButton.setVisibility(hiddenIndex);

        if (pageIndex == activity.pageInfos.size()-1) {
            activity.finishTask();
        }

        activity.selectPosition(pageIndex);
    }
}
