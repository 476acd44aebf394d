/*
 * Declares a LinkHandler subtype whose nested Factory interface is empty.
 */
package app.link;

public interface ReaderLinkHandler extends LinkHandler {

    static interface Factory {

    }
}
