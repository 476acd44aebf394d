/*
 * Passes the PageMark stored in the clicked row's tag to the adapter's listener as a click. Views
 * with any other tag, or no tag, are ignored.
 */
package app.reader.navigation;

import android.view.View;

import app.data.sync.PageMark;

public class PagemarkClickListener implements View.OnClickListener {

    public final PagemarkAdapter adapter;

    public PagemarkClickListener(PagemarkAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Object item = v.getTag();
        if(item instanceof PageMark) {
            adapter.listener.onPagemarkClicked((PageMark) item);
        }
    }
}
