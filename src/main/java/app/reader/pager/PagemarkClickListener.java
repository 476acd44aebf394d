/*
 * Click handler for one pagemark icon made by PagesAdapter.bindMarks. It passes its pagemark to
 * onPagemarkSelected on the adapter's listener.
 */
package app.reader.pager;

import android.view.View;

import app.data.sync.PageMark;

public class PagemarkClickListener implements View.OnClickListener {
    public final PagesAdapter adapter;
    public final PageMark pagemark;

    public PagemarkClickListener(PagesAdapter adapter, PageMark pagemark) {
        this.adapter = adapter;
        this.pagemark = pagemark;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onPagemarkSelected(pagemark);
    }
}
