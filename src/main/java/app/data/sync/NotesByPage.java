package app.data.sync;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;

public class NotesByPage {
    public List<List<PageNote>> notesByPage;

    public NotesByPage(Publication publication, Cursor cursor) {
        // Store all notes grouped by chapter index for simple access
        int size = publication.getChapters().size();

        notesByPage = new ArrayList<List<PageNote>>(size);
        for (int i = 0; i < size; i++) {
            notesByPage.add(new ArrayList<PageNote>());
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PageNote note = ReaderUtils.readNote(publication, cursor);
            if (note != null) { // It is a valid page in the publication

                notesByPage.get(note.page.publication.order).add(note);

            }

            cursor.moveToNext();
        }

        // Sort items within each group
        for (List<PageNote> pageNotes : notesByPage) {
            Collections.sort(pageNotes);
        }
    }
}
