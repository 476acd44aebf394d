/*
 * Pager adapter that builds a scrolling karaoke text view for each page on demand, optionally in
 * reverse order. instantiateItem maps the pager position to a page, renders it with the blob's
 * text size and gives each page the same click listener; holders tracks live pages by pager
 * position until destroyItem drops them.
 */
package app.blob.ui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.blob.ui.model.KaraokePage;
import app.blob.ui.model.KaraokeTextView;
import app.manifest.PublicationStructure;
import uk.velteza.wps.R;

public class KaraokePagerAdapter extends PagerAdapter {
    /**
     * When true, pager position 0 shows the last page.
     */
    public final boolean reversed;
    public PublicationStructure.Content blob;
    public View.OnClickListener clickListener;
    public List<KaraokePage> pages = null;
    public SparseArray<PageHolder> holders = new SparseArray<>();

    public KaraokePagerAdapter(List<KaraokePage> pages, PublicationStructure.Content blob, View.OnClickListener clickListener, boolean reversed) {
        this.pages = pages;
        this.blob = blob;
        this.clickListener = clickListener;
        this.reversed = reversed;
    }

    public static class PageHolder {
        public ScrollView scrollView;

        public PageHolder(ScrollView scrollView) {
            this.scrollView = scrollView;
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        KaraokePage page = pages.get(toDisplayIndex(position));

        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PageHolder holder = new PageHolder(scrollView);

        KaraokeTextView karaokeTextView = new KaraokeTextView(scrollView.getContext(), blob.blobConfig.textSize);
        karaokeTextView.setTextColor(karaokeTextView.getContext().getResources().getColor(R.color.karaoke_text));
        karaokeTextView.setPageText(page);
        karaokeTextView.setBlob(blob);
        karaokeTextView.renderPage();
        karaokeTextView.setOnClickListener(clickListener);

        scrollView.addView(karaokeTextView);

        container.addView(scrollView);
        // Keyed by pager position, not page index, matching the key destroyItem removes.
        holders.put(position, holder);

        return scrollView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        holders.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The ScrollView returned by instantiateItem is the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    /**
     * Mirrors the index when reversed: with 5 pages, 1 becomes 3 and 3 becomes 1; applying it
     * twice gives the original index back.
     */
    public int toDisplayIndex(int index) {
        return reversed ? pages.size() - 1 - index : index;
    }

    /**
     * Same formula as toDisplayIndex, because the mirror is its own inverse.
     */
    public int toDataIndex(int index) {
        return reversed ? pages.size() - 1 - index : index;
    }
}
