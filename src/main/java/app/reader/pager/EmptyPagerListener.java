/*
 * No-op PagerListener: every callback ignores its input, and runOnUiThread drops the runnable
 * unrun. PagerFragment uses it when its context isn't a listener, and after detach.
 */
package app.reader.pager;

import app.data.sync.PageMark;
import app.data.sync.PageNote;
import app.manifest.PublicationStructure;

public class EmptyPagerListener implements PagerFragment.PagerListener {
    @Override
    public void onPageSelected(PublicationStructure.Page page) {

    }

    @Override
    public void onNoteIconClicked(PageNote note) {

    }

    @Override
    public void onPagemarkSelected(PageMark pagemark) {

    }

    @Override
    public void onLinkFollowed(String link) {

    }

    @Override
    public void runOnUiThread(Runnable runnable) {

    }
}
