/*
 * Hosts a ViewPager of publication pages and keeps the host's PagerListener informed. onAttach
 * picks the listener. onCreateView builds the pager and a PagesAdapter with that listener, replays
 * any page requested early through showPage, reports page 0, and then starts two cursor loaders.
 * Loader 0 fetches the publication's pagemarks and loader 1 its notes that have text;
 * onLoadFinished regroups each result by page into the adapter's maps and rebinds the icons on
 * live pages. The inner page-change listener reports selections, fires became-visible on the newly
 * shown web view, and fades or restores the page title as scrolling stops or starts.
 */
package app.reader.pager;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.account.purchase.ReaderUtils;
import app.data.sync.NoteColumn;
import app.data.sync.PageMark;
import app.data.sync.PageMarkColumn;
import app.data.sync.PageNote;
import app.manifest.Publication;
import app.manifest.PublicationActivity;
import app.manifest.PublicationStructure;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.velteza.wps.R;

public class PagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public ViewPager pager;
    public PagesAdapter adapter;
    /**
     * Page asked for by showPage before the pager existed; onCreateView shows it once and then
     * clears it.
     */
    public PublicationStructure.Page pendingPage;

    /**
     * Set in onAttach and reset to emptyListener in onDetach, so after attach the callbacks go
     * either to the host or to the no-op listener.
     */
    public PagerListener listener;

    /**
     * One shared no-op instance serves every fragment, since it holds no state.
     */
    public static PagerListener emptyListener = new EmptyPagerListener();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View pagerContainer = inflater.inflate(
                R.layout.pager_pager_fragment, container, false);

        pager = pagerContainer.findViewById(R.id.pages_webview_pager);
        PagerPageChangeListener pagerListener = new PagerPageChangeListener();
        pager.addOnPageChangeListener(pagerListener);

        // Read from resources so the adapter can reverse the page order for right-to-left layouts.
        boolean isRTL = container.getContext().getResources().getBoolean(R.bool.is_rtl);
        // The adapter keeps this listener reference; later reassignments of this.listener don't
        // reach it. The activity must be a PublicationActivity or the cast throws.
        adapter = new PagesAdapter(((PublicationActivity)getActivity()), listener, isRTL);

        pager.setAdapter(adapter);

        // This must run after setAdapter, because showPage maps the page to a position through the
        // adapter.
        if (this.pendingPage != null) {
            this.showPage(pendingPage);
            this.pendingPage = null;
        }

        //this is to trigger setting up the initial listeners on the first page
        if (pager.getCurrentItem() == 0) {
            // ViewPager doesn't call onPageSelected for the item shown at start, so position 0 is
            // reported by hand. In right-to-left mode position 0 is the last page, e.g. index 9 of
            // 10.
            PublicationStructure.Page page = adapter.pageAt(0);

            if (page != null) {
                listener.onPageSelected(page);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("Selected page not present in module. position: ");
                builder.append(0);
                String.valueOf(builder.toString());

            }

            // If the holder for position 0 isn't instantiated yet, no became-visible event is
            // sent.
            PagesAdapter.PageHolder holder = adapter.holders.get(0);
            BearWebView webView = holder == null ? null : holder.webView;

            if (webView != null) {
                webView.dispatchEvent("became-visible");
            }
        }

        // Posted to the pager's queue so the title fade runs later rather than during view
        // creation.
        pager.post(new PageSelectRunnable(this));

        // Loader ids 0 and 1 must match the switches in onCreateLoader and onLoadFinished.
        // initLoader reuses an existing loader with the same id and delivers its last cursor.
        LoaderManager.getInstance(this).initLoader(
                0, // Loader ID
                null, // Arguments
                this); // LoaderCallbacks

        LoaderManager.getInstance(this).initLoader(
                1, // Loader ID
                null, // Arguments
                this); // LoaderCallbacks

        return pagerContainer;
    }

    /**
     * Looked up from the activity on each call rather than cached.
     */
    public final Publication getModule() {
        return Publication.fromContext(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args) {
        switch (id) {
            case 0:
            {
                Publication publication = getModule();

                // Pagemarks are filtered by publication code only; the code is bound as a ?
                // argument rather than spliced into the SQL.
                String countSelection = String.format("%s = ?", PageMarkColumn.PUBLICATION_CODE.columnName);

                String[] selectionArgs;
                selectionArgs = new String[] {
                        publication.publicationCode
                };

                return ReaderUtils.queryPagemarks(countSelection, selectionArgs);
            }
            case 1:
            {
                Publication publication = getModule();

                // Notes must match the publication code and also have non-null note text.
                String countSelection = String.format("%s = ? AND %s IS NOT NULL", NoteColumn.PUBLICATION_CODE.columnName, NoteColumn.NOTE.columnName);

                String[] selectionArgs;
                selectionArgs = new String[] {
                        publication.publicationCode
                };

                // The filter is appended to the base notes query from ReaderUtils, and its single
                // ? is bound to the publication code.
                String query = countSelection != null
                        ? ReaderUtils.buildNotesSelect() + " WHERE " + countSelection
                        : ReaderUtils.buildNotesSelect();

                return ReaderUtils.getNotesDatabase().createLoader(query, selectionArgs);
            }
            default:
                // Only ids 0 and 1 are used; any other id yields no loader.
                return null;
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Later callbacks from this fragment then reach the no-op listener instead of the
        // departing activity.
        this.listener = emptyListener;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0: {
                Publication publication = this.getModule();

                // The map is rebuilt from scratch on each load, so deleted pagemarks disappear.
                adapter.pagemarksByPage.clear();

                // Rewind before iterating, since a redelivered cursor may already have been read
                // to its end.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // A null result for a row is skipped.
                    PageMark pagemark = ReaderUtils.readPagemark(publication, cursor);

                    if (pagemark != null) {
                        // Pages are map keys, so grouping relies on Page equality and hashing;
                        // marks for the same page are added in cursor order.
                        if (!adapter.pagemarksByPage.containsKey(pagemark.page)) {
                            adapter.pagemarksByPage.put(pagemark.page, new ArrayList<>());
                        }
                        adapter.pagemarksByPage.get(pagemark.page).add(pagemark);
                    }
                }
            }
            break;

            case 1: {
                adapter.notesByPage.clear();

                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // Notes are read against the adapter's publication, while pagemarks use
                    // getModule().
                    PageNote note = ReaderUtils.readNote(adapter.publication, cursor);

                    if (note != null) {
                        if (!adapter.notesByPage.containsKey(note.page)) {
                            adapter.notesByPage.put(note.page, new ArrayList<>());
                        }
                        adapter.notesByPage.get(note.page).add(note);
                    }
                }
            }
            break;
        }

        // re-bind the pagemark and note icons of the pages currently held by the adapter
        // Only pages currently alive in the pager are redrawn; others pick up the maps when next
        // instantiated.
        int count = adapter.holders.size();
        // The SparseArray is walked by slot; each key is a pager position, turned into a
        // publication index by realIndex (in right-to-left mode with 10 pages, key 0 gives page
        // 9).
        for (int i = 0; i < count; ++i) {
            try {
                int key = adapter.holders.keyAt(i);
                PublicationStructure.Page page = adapter.publication.getPage(adapter.realIndex(key));
                PagesAdapter.PageHolder holder = adapter.holders.valueAt(i);
                // bindMarks clears this page's icon row and redraws it from the new maps.
                adapter.bindMarks(holder, page);
            } catch (Publication.MissingItemException e) {
                // page no longer present; skip it
            }
        }
    }

    /**
     * Host callbacks. runOnUiThread lets the page's JavaScript bridge, whose calls arrive off the
     * UI thread, move work onto it. Link taps come through BearWebView.LinkListener.
     */
    public interface PagerListener extends BearWebView.LinkListener {
        void onPageSelected(PublicationStructure.Page page);
        void onNoteIconClicked(PageNote note);
        void onPagemarkSelected(PageMark pagemark);

        void runOnUiThread(Runnable runnable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that isn't a PagerListener gets the no-op listener rather than null.
        this.listener = (context instanceof PagerListener)
                ? (PagerListener)context
                : emptyListener;
    }

    /**
     * Before onCreateView runs, only the latest requested page is kept and replaces any earlier
     * one.
     */
    public void showPage(PublicationStructure.Page page) {
        if (this.pager == null) {
            // Called before the view is created;
            // so, set the "pending page" to be handled
            // during the creation of the view
            StringBuilder builder = new StringBuilder();
            builder.append("setting initial page ");
            builder.append(page.index);
            String.valueOf(builder.toString());

            this.pendingPage = page;
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("paging to page index ");
        builder.append(page.index);
        String.valueOf(builder.toString());

        // The page goes through pageIndexOf, so in right-to-left mode with 10 pages, index 2
        // becomes pager position 7; a negative index goes to position 0.
        this.pager.setCurrentItem(adapter.pageIndexOf(page));
    }

    /**
     * Reads the fragment's current adapter and pager through the static getters on each event.
     */
    private class PagerPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

            // 0: the pager is idle
            if (state == 0) {
                // Fade the title of whichever page has settled in view.
                getAdapter(PagerFragment.this).showTitleAt(getPager(PagerFragment.this).getCurrentItem());
            }
            else {
                // Any movement stops a running fade, makes the title fully visible again, and
                // forgets it so it isn't restored twice.
                PagesAdapter adapter = getAdapter(PagerFragment.this);
                if (adapter.highlightedTitle != null) {
                    adapter.highlightedTitle.animate().cancel();
                    adapter.highlightedTitle.setAlpha(1f);
                }
                adapter.highlightedTitle = null;
            }
        }


        @Override
        public void onPageSelected(int position) {

            // The same reporting as for page 0 in onCreateView, done for every later selection.
            PublicationStructure.Page page = getAdapter(PagerFragment.this).pageAt(position);

            if (page != null) {
                listener.onPageSelected(page);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("Selected page not present in module. position: ");
                builder.append(position);
                String.valueOf(builder.toString());

            }

            // Holders are keyed by pager position, not by page index.
            PagesAdapter.PageHolder holder = getAdapter(PagerFragment.this).holders.get(position);
            BearWebView webView = holder == null ? null : holder.webView;

            if (webView != null) {
                webView.dispatchEvent("became-visible");
            }
        }
    }

    public static PagesAdapter getAdapter(PagerFragment fragment) {
        return fragment.adapter;
    }

    public static PagerListener getListener(PagerFragment fragment) {
        return fragment.listener;
    }

    public static ViewPager getPager(PagerFragment fragment) {
        return fragment.pager;
    }
}
