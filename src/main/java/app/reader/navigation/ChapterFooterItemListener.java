/*
 * Opens one of the publication's extra footer items when its row in the chapter list footer is
 * tapped.
 */
package app.reader.navigation;

import android.content.Context;
import android.view.View;

import app.manifest.PublicationActivity;
import app.manifest.PublicationStructure;
import app.blob.ui.BlobBaseActivity;
import app.account.purchase.ReaderUtils;

public class ChapterFooterItemListener implements View.OnClickListener {
    /**
     * Context of the footer's parent view, captured when the footer row was built.
     */
    public final Context context;
    public final PublicationStructure.Content footerItem;

    public ChapterFooterItemListener(ChapterListAdapter adapter, Context context, PublicationStructure.Content footerItem) {
        this.context = context;
        this.footerItem = footerItem;
    }

    @Override
    public void onClick(View v) {
        // The stored context may be a wrapper, so the PublicationActivity is found behind it and
        // the blob screen for this footer item is launched from there.
        PublicationActivity activity = ReaderUtils.unwrapContext(context, PublicationActivity.class);
        BlobBaseActivity.launch(activity, footerItem);
    }
}
