/*
 * Turns a READ intent into one that opens ReaderActivity at a cached publication, with an optional
 * chapter; instances are made per LoginActivity through the static factory.
 */
package app.link;

import android.content.Intent;
import android.net.Uri;

import app.manifest.Publication;
import app.storage.BookStorage;

import java.util.List;

import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

public class ReaderIntentHandler extends DefaultLinkHandler implements ReaderLinkHandler {

    public static ReaderIntentHandler.Factory factory = new ReaderIntentHandler.Factory();

    public LoginActivity loginActivity;

    public ReaderIntentHandler(LoginActivity loginActivity) {
        super();
        this.loginActivity = loginActivity;
    }

    public static class Factory implements ReaderLinkHandler.Factory {

        public ReaderLinkHandler create(LoginActivity loginActivity) {
            return new ReaderIntentHandler(loginActivity);
        }
    }

    public Intent buildReaderIntent(Intent intent) {

        // Any other action returns null.
        if ("uk.velteza.READ".equals(intent.getAction())) {

            Uri uri = intent.getData();
            List<String> path = uri.getPathSegments();

            String publicationCode = "";
            String chapterId = null;
            try {
                // A URI with no path segment has no publication code, so null is returned.
                publicationCode = path.get(0);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }

            intent = new Intent(loginActivity, ReaderActivity.class);
            // CLEAR_TOP brings an existing ReaderActivity in the task to the front instead of
            // stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Publication publication = Publication.loadCached(new BookStorage(loginActivity,
                    publicationCode));

            // The cached copy is rejected when its code reads error, and null is returned.
            if ("error".equals(publication.publicationCode)) {
                return null;
            }

            String requestMessage = "requesting publication " + publicationCode;

            intent.putExtra("fs_publication_code", publicationCode);

            // For data path /ABC/ch3 the extras are fs_publication_code ABC and chapter_id ch3; a
            // single segment sets no chapter.
            if (path.size() >= 2) {
                chapterId = path.get(1);
                String chapterMessage = "requesting chapter " + chapterId;
                intent.putExtra("chapter_id", chapterId);
            }

            return intent;
        }

        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
