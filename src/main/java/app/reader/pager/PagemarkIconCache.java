/*
 * Holds one pagemark icon drawable per mark type, filled lazily by PagesAdapter.bindMarks,
 * together with the context used to build them.
 */
package app.reader.pager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.data.sync.PageMarkType;

import java.util.HashMap;
import java.util.Map;

public class PagemarkIconCache {
    public Context context;
    public Map<PageMarkType, Drawable> icons;

    public PagemarkIconCache(Context context) {
        this.context = context;
        icons = new HashMap<>();
    }
}
