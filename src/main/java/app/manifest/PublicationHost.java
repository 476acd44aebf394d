/*
 * Gives access to a publication's cached settings and its storage.
 */
package app.manifest;

import app.storage.BookStorage;

public interface PublicationHost {
    Publication getSettings();

    BookStorage getPublicationContext();
}
