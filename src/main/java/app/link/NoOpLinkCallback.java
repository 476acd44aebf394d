/*
 * Supplies a LinkCallback whose follow and close hooks do nothing, built through a shared static
 * factory that returns a new instance on each call.
 */
package app.link;

import android.content.Context;

public class NoOpLinkCallback implements LinkCallback {

    public static Factory factory = new Factory();

    public static class Factory implements LinkCallback.Factory {

        public LinkCallback create(Context ctx) {
            return new NoOpLinkCallback();
        }
    }

    public void onLinkFollowed() {
    }

    public void onLinkClosed() {
    }
}
