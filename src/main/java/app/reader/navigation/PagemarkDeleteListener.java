/*
 * Reports the PageMark tagged on the pressed close button to the adapter's listener for deletion.
 * A click on a view without a PageMark tag does nothing.
 */
package app.reader.navigation;

import android.view.View;

import app.data.sync.PageMark;

public class PagemarkDeleteListener implements View.OnClickListener {

    public final PagemarkAdapter adapter;

    public PagemarkDeleteListener(PagemarkAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Object item = v.getTag();
        if(item instanceof PageMark) {
            adapter.listener.onPagemarkDeleteClicked((PageMark) item);
        }
    }
}
