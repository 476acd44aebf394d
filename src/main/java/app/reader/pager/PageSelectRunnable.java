/*
 * PagerFragment posts this after creating its view, so that showTitleAt fades the title of the
 * pager's current item.
 */
package app.reader.pager;

public class PageSelectRunnable implements Runnable {
    public final PagerFragment fragment;

    public PageSelectRunnable(PagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        PagerFragment.getAdapter(fragment).showTitleAt(PagerFragment.getPager(fragment).getCurrentItem());
    }
}
