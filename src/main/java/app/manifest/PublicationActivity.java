/*
 * Serves as the base screen for reading one publication, identified by the code in the launching
 * intent's extras. onCreate reads that code before anything else, then builds the publication's
 * storage, its cached settings and a link callback. Resume and pause notify that callback. Every
 * activity started for a result gets the same code added, so child screens open on the same
 * publication.
 */
package app.manifest;

import android.content.Intent;
import android.os.Bundle;

import app.link.LinkCallback;
import app.link.NoOpLinkCallback;
import app.storage.BookStorage;

public abstract class PublicationActivity extends BaseReaderActivity implements PublicationHost {
    public String publicationCode;
    public Publication settings;
    public BookStorage publicationContext;

    public LinkCallback playback;

    public PublicationActivity() {
    }

    public String getPublicationCode() {
        return publicationCode;
    }

    public PublicationPrefs createPublicationPrefs() {
        return new PublicationPrefs(this, publicationCode);
    }

    @Override
    public BookStorage getPublicationContext() {
        return publicationContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getIntent().getExtras();
        publicationCode = (args != null ? args.getString("fs_publication_code") : null);
        // Without a code the storage and settings cannot be built, so creation stops at once.
        if (publicationCode == null) {
            throw new IllegalStateException("BearPublicationActivity created with no publication code");
        }
        // The code is read and checked before the superclass onCreate runs, so a missing code
        // fails before any base setup.
        super.onCreate(savedInstanceState);
        publicationContext = new BookStorage(this, publicationCode);
        settings = Publication.loadCached(publicationContext);
        playback = NoOpLinkCallback.factory.create(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NoOpLinkCallback) playback).onLinkFollowed();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((NoOpLinkCallback) playback).onLinkClosed();
    }

    @Override
    public void startActivityForResult(Intent it, int tag) {
        it.putExtra("fs_publication_code", publicationCode);
        super.startActivityForResult(it, tag);
    }

    @Override
    public Publication getSettings() {
        return settings;
    }
}
