/*
 * Declares an empty callback interface with an empty nested Factory interface.
 */
package app.link;

public interface LinkCallback {

    static interface Factory {
    }
}
