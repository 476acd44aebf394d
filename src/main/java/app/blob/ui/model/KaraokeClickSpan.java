package app.blob.ui.model;

import android.text.style.ClickableSpan;
import android.view.View;

import app.account.purchase.ReaderUtils;
import app.blob.ui.BlobBaseActivity;

/**
 * A [[text:target]] link in karaoke text; a tap opens the target blob or page like a bear:// link
 * in a blob page.
 */
public class KaraokeClickSpan extends ClickableSpan {

    public final KaraokeTextView view;
    public final KaraokePage.LinkRange link;

    public KaraokeClickSpan(KaraokeTextView view, KaraokePage.LinkRange link) {
        this.view = view;
        this.link = link;
    }

    @Override
    public void onClick(View widget) {
        String id = link.url;
        // Targets may be written as bear:// links, as in the pages.
        if (id.startsWith("bear://")) {
            id = id.substring(7);
        }
        // The view must sit inside a BlobBaseActivity, which is found by unwrapping its context.
        ReaderUtils.unwrapContext(view.getContext(), BlobBaseActivity.class).onLinkFollowed(id);
    }
}
