/*
 * Supplies one web-view page per publication page to a ViewPager, in reverse order for
 * right-to-left layouts; realIndex maps pager positions to publication indexes and pageIndexOf
 * maps back. Each instantiated page's holder is stored in holders by position until destroyItem
 * removes it and destroys its web view. PagerFragment fills pagemarksByPage and notesByPage and
 * calls bindMarks to draw clickable icons; instantiateItem binds them too for new pages. Each page
 * exposes a PageBridgeCallback to its script: most host calls do nothing, while evaluateJs runs
 * script back through the listener and saveSelfEvaluation stores ratings. showTitleAt fades the
 * title of the current page.
 */
package app.reader.pager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.account.purchase.ReaderUtils;
import app.audio.AudioController;
import app.audio.AudioPlayer;
import app.data.sync.PageMark;
import app.data.sync.PageMarkType;
import app.data.sync.PageNote;
import app.data.sync.PublicationTable;
import app.data.sync.SelfEvaluationTable;
import app.manifest.Publication;
import app.manifest.PublicationActivity;
import app.manifest.PublicationStructure;
import app.manifest.ReaderJsBridge;

import java.util.HashMap;
import java.util.List;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.velteza.wps.R;

public class PagesAdapter extends PagerAdapter {
    public Publication publication;
    public PublicationActivity activity;
    /**
     * Live page views keyed by pager position. Only entries between instantiateItem and
     * destroyItem are present, so lookups can return null.
     */
    public SparseArray<PageHolder> holders = new SparseArray<>();
    public PagemarkIconCache pagemarkIcons;
    public ViewGroup.MarginLayoutParams iconParams;
    /**
     * Chooses each page's title: the publication title, the page label, or, for any other value,
     * no title set.
     */
    public int titleMode;
    public final PagemarksMap pagemarksByPage = new PagemarksMap();
    public final NotesMap notesByPage = new NotesMap();
    /**
     * The title that is fading out, or null. Only one is tracked, so a new fade first restores the
     * previous one.
     */
    public View highlightedTitle = null;
    /**
     * Fixed at construction and also given to each web view as its link listener.
     */
    public PagerFragment.PagerListener listener;
    /**
     * One note icon shared by all pages, built on first use in bindMarks.
     */
    public Drawable editIcon;
    public final boolean rightToLeft;


    public PagesAdapter(PublicationActivity activity, PagerFragment.PagerListener listener, boolean rightToLeft) {

        this.activity = activity;
        this.publication = activity.getSettings();
        this.listener = listener;

        this.rightToLeft = rightToLeft;

        this.pagemarkIcons = new PagemarkIconCache(activity);

        final Resources resources = activity.getResources();
        // The same size is used for width and height, so icons are square; margins apply on the
        // left and right only.
        int iconWidth = resources.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
        int margin = resources.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_margin);
        iconParams = new ViewGroup.MarginLayoutParams(iconWidth, iconWidth);
        iconParams.setMargins(margin, 0, margin, 0);

        this.titleMode = publication.contentsGranularity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        PublicationStructure.Page page = null;
        String href;

        // Maps the pager position to a publication index; in right-to-left mode with 10 pages,
        // position 0 shows page 9.
        int index = this.realIndex(position);

        // A missing page still gets a view, which loads the error page and has no bridge, title or
        // marks.
        try {
            page = publication.getPage(index);
            href = page.getFullPath();
        } catch (Publication.MissingItemException e) {

            StringBuilder errorLogMessage = new StringBuilder();
            errorLogMessage.append("instantiateItem: no page at index ");
            errorLogMessage.append(index);
            String.valueOf(errorLogMessage.toString());

            page = null;
            href = "error/error.html";
        }

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View content = inflater.inflate(R.layout.pager_page, container, false);

        PageHolder holder = new PageHolder((ViewGroup) content);

        holder.pagemarkHolder = content.findViewById(R.id.pagemarks_notes_holder);
        holder.titleView = content.findViewById(R.id.page_title_fader);
        holder.webView = content.findViewById(R.id.page_web_view);

        // Stored by pager position, the key that destroyItem, showTitleAt and onPageSelected use.
        holders.put(position, holder);
        holder.webView.setOnBearLinkFollowedListener(listener);
        // The activity's publication context turns the href into a loadable URL.
        holder.webView.loadUrl(activity.getPublicationContext().toUrl(href));

        if (page != null) {

            PageBridgeCallback callback = new PageBridgeCallback(holder.webView, page);
            // Exposes this page's bridge to its script under the name polar.
            holder.webView.addJavascriptInterface(new ReaderJsBridge(callback, holder.webView.getContext(), publication, page, null), "polar");

            String title;

            // Any other title mode leaves the layout's title text as it is.
            switch (titleMode) {
                case Publication.CONTENTS_OMITTED:
                    title = page.publication.title;
                    holder.titleView.setText(title);
                    break;

                case Publication.CONTENTS_FULL:
                    title = page.label;
                    holder.titleView.setText(title);
                    break;

            }

            // Draws the current marks, so a page created after a load has finished already shows
            // its icons.
            bindMarks(holder, page);
        }

        // The returned view is also the pager's key object, which isViewFromObject matches by
        // identity.
        container.addView(content);

        return content;
    }

    @Override
    public int getCount() {

        // The number of publication pages; right-to-left mode only reorders positions.
        return publication.getPageCount();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is detached first; then, if a holder was recorded, it is dropped and its web
        // view is removed and destroyed.
        container.removeView((View)object);

        PageHolder holder = holders.get(position);

        if (holder == null) {
            StringBuilder errorLogMessage = new StringBuilder();
            errorLogMessage.append("destroyItem: no recorded ViewHolder for position ");
            errorLogMessage.append(position);
            String.valueOf(errorLogMessage.toString());

            return;
        }

        holders.remove(position);
        holder.root.removeView(holder.webView);
        // After destroy the web view can't be used, which is why it was removed from holders just
        // before.
        holder.webView.destroy();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns null instead of throwing when the position has no page.
     */
    public PublicationStructure.Page pageAt(int position) {
        try {
            int index = this.realIndex(position);
            return publication.getPage(index);
        } catch (Publication.MissingItemException e) {
            return null;
        }
    }

    /**
     * Returns null when the position isn't currently instantiated.
     */
    public BearWebView webViewAt(int position) {
        PageHolder holder = holders.get(position);
        return holder == null ? null : holder.webView;
    }

    /**
     * The inverse of realIndex for a page: in right-to-left mode with 10 pages, index 2 gives
     * position 7. A negative index falls back to position 0, which in right-to-left mode is the
     * last page.
     */
    public int pageIndexOf(PublicationStructure.Page page) {
        int index = page.index;

        if (index >= 0)
        {
            index = this.rightToLeft ? publication.getPageCount() - 1 - index : index;
        }
        else {
            index = 0;
        }

        return index;
    }

    /**
     * The mapping is its own inverse, so applying it twice returns the original position.
     */
    public final int realIndex(int position) {
        return this.rightToLeft ? publication.getPageCount() - 1 - position : position;
    }

    /**
     * View references for one instantiated page. pagemarkHolder and titleView are null if the
     * layout lacks those ids.
     */
    static class PageHolder {
        public ViewGroup root;
        public ViewGroup pagemarkHolder;
        public TextView titleView;
        public BearWebView webView;

        public PageHolder(ViewGroup root) {
            super();
            this.root = root;
        }
    }

    /**
     * Host for ReaderJsBridge calls from one page. Queries that return a value give a fixed
     * playback state or null.
     */
    class PageBridgeCallback implements ReaderJsBridge.ReaderHost {
        public WebView webView;
        public PublicationStructure.Page page;

        public PageBridgeCallback(WebView webView, PublicationStructure.Page page) {
            super();
            this.webView = webView;
            this.page = page;
        }

        @Override
        public void pauseLongAudio(String task) {

        }

        @Override
        public AudioPlayer.PlaybackState queryLongAudioState(String task) {
            // Always reports the state invalid at 0.0, whatever the task.
            return new AudioPlayer.PlaybackState(null, "invalid", 0.0);
        }

        @Override
        public void setPosition(int seconds) {

        }

        @Override
        public void showCaption(String token) {

        }

        @Override
        public void prepareLongAudio(String task, AudioController.PlaybackCallback callback) {

        }

        @Override
        public void releaseLongAudio(String task) {

        }

        @Override
        public void recordAssessment(int taskCode, int rating) {

        }

        @Override
        public void saveSelfEvaluation(int taskCode, int rating) {

            // After saving the rating, the publication is flagged for sync and the tracking sync of
            // the adapter's publication is started (startSync starts it), in that order.
            SelfEvaluationTable.saveEvaluation(activity, this.page.publication, taskCode, rating, false);
            PublicationTable.markFavouriteSyncNeeded(activity.getPublicationCode());
            // Starts sync for the adapter's publication, while the rating was saved under this
            // page's publication.
            SelfEvaluationTable.startSync(publication);
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("Rating: ");
            logMessage.append(rating);
            String.valueOf(logMessage.toString());
        }

        @Override
        public void showButton(String task) {

        }

        @Override
        public void hideButton(String task) {

        }


        @Override
        public void highlightButton(String task, boolean hasFocus) {

        }

        @Override
        public void continueLongAudio(String task) {

        }

        @Override
        public void playLongAudioFrom(String task, double startPoint) {

        }

        @Override
        public void evaluateJs(String script) {
            // WebView must be used on the UI thread, so the load is handed to the listener; with
            // the no-op listener the script is dropped.
            listener.runOnUiThread(new JsEvalRunnable(this, script));
        }

        @Override
        public void setPositionCount(int seconds) {

        }

        @Override
        public ReaderJsBridge.RecordingToken getRecordingToken() {
            return null;
        }

        @Override
        public void markTaskDone() {

        }

        @Override
        public void closeBlob() {

        }

        @Override
        public void restartBlob() {

        }

        @Override
        public void saveState(String state) {

        }

        @Override
        public String loadState() {
            return null;
        }

        @Override
        public void playAudio(String token) {

        }

        @Override
        public void cancelAudio() {

        }
    }

    /**
     * Named map types for the data PagerFragment fills from its loaders, keyed by page.
     */
    public static class PagemarksMap extends HashMap<PublicationStructure.Page, List<PageMark>> {
    }
    public static class NotesMap extends HashMap<PublicationStructure.Page, List<PageNote>> {
    }

    /**
     * Rebuilds the icon row from scratch, pagemark icons first and then note icons, each in list
     * order; a holder without an icon row is skipped.
     */
    public final void bindMarks(final PageHolder holder, final PublicationStructure.Page page) {
        ViewGroup iconsHolder = holder.pagemarkHolder;

        if (iconsHolder == null) {
            return;
        }

        iconsHolder.removeAllViews();

        if (pagemarksByPage.containsKey(page)) {
            for (PageMark pagemark : pagemarksByPage.get(page)) {
                ImageView iconView = new ImageView(activity);
                iconView.setLayoutParams(iconParams);

                PageMarkType type = pagemark.type;

                // icons are created once per pagemark type and cached
                if (!pagemarkIcons.icons.containsKey(type)) {
                    // Built with the cache's context and shared by every icon of that type across
                    // pages.
                    pagemarkIcons.icons.put(type, ReaderUtils.createLayeredIcon(pagemarkIcons.context, type.getIconResId(), R.drawable.pagemark_display_bg));
                }
                iconView.setImageDrawable(pagemarkIcons.icons.get(type));
                iconView.setOnClickListener(new PagemarkClickListener(this, pagemark));

                iconsHolder.addView(iconView);
            }
        }

        if (notesByPage.containsKey(page)) {
            for (PageNote note : notesByPage.get(page)) {
                // Note icons are built from the row's own context.
                Context context = iconsHolder.getContext();
                ImageView iconView = new ImageView(context);

                if (editIcon == null) {
                    // One edit drawable is shared by every note icon.
                    editIcon = ReaderUtils.createLayeredIcon(context, R.drawable.maticon_edit_black_24dp, R.drawable.notes_display_bg);
                }
                iconView.setImageDrawable(editIcon);

                iconsHolder.addView(iconView);

                iconView.setOnClickListener(new NoteClickListener(this, note));
            }
        }
    }

    /**
     * Restores the previous title to full opacity, then fades the title at this position to
     * transparent over 300 ms after a 500 ms delay. A position with no holder leaves nothing
     * highlighted.
     */
    public void showTitleAt(int position) {

        if (highlightedTitle != null) {
            highlightedTitle.animate().cancel();
            highlightedTitle.setAlpha(1);
        }

        PageHolder holder = holders.get(position);

        highlightedTitle = (holder == null) ? null : holder.titleView;

        if (highlightedTitle != null) {
            highlightedTitle
                    .animate()
                    .setStartDelay(500)
                    .setDuration(300)
                    .alpha(0);
        }
    }
}
