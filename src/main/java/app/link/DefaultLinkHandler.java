package app.link;

import android.content.Context;

/**
 * Link handler that allows every link.
 */
public class DefaultLinkHandler implements LinkHandler {

    public static DefaultLinkHandler.Factory factory = new DefaultLinkHandler.Factory();

    public static class Factory implements LinkHandler.Factory {

        public LinkHandler create(Context ctx) {
            return new DefaultLinkHandler();
        }
    }

    /**
     * Always true, so no link is ever blocked.
     */
    public boolean isLinkAllowed() {
        return true;
    }

    /**
     * Called when the login screen is shown; nothing to do here.
     */
    public void onLoginRequired() {
    }
}
