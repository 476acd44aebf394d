/*
 * Listener that IabHelper calls when consuming several purchases has finished; it keeps a
 * reference to the owning publication list fragment.
 */
package app.fenmezo.download;

import app.billing.IabHelper;

public class ConsumeFinishedListener implements IabHelper.OnConsumeMultiFinishedListener
{
    public final PublicationListFragment fragment;

    public ConsumeFinishedListener(PublicationListFragment fragment)
    {
        this.fragment = fragment;
    }
}
