/*
 * Click handler for a row's button that passes the code of the item captured at bind time to the
 * adapter's PurchaseListener.
 */
package app.fenmezo.download;

import android.view.View;

import app.data.sync.PublicationTable;

public class PurchaseClickListener implements View.OnClickListener {
    public final PublicationListAdapter adapter;
    public final PublicationTable.PublicationRecord item;

    public PurchaseClickListener(PublicationListAdapter adapter, PublicationTable.PublicationRecord item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v)
    {
        adapter.listener.onPurchase(this.item.code);
    }
}
