/*
 * Declares an empty handler interface with an empty nested Factory interface.
 */
package app.link;

public interface LinkHandler {

    static interface Factory {
    }
}
