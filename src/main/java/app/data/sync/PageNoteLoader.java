/*
 * Loads one publication's notes in the background: it queries the rows matching the publication
 * code, builds a NotesByPage from the cursor, then closes the cursor even if building fails.
 */
package app.data.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;

public class PageNoteLoader extends StoreLiveData<NotesByPage>
{
    public Publication publication;

    public PageNoteLoader(Publication publication)
    {
        super(ReaderUtils.getNotesDatabase());
        this.publication = publication;
    }

    @Override
    public NotesByPage loadInBackground()
    {
        String select = ReaderUtils.buildNotesSelect();

        // The IS NOT NULL condition drops rows with a NULL note, so NotesByPage only receives rows
        // that carry note text.
        String queryText = select + " WHERE " +
                String.format("%s = ?", NoteColumn.PUBLICATION_CODE.columnName) +
                " AND " +
                NoteColumn.NOTE + " IS NOT NULL";
        NotesByPage notesByPage;
        String[] queryArgs = new String[] { publication.publicationCode };
        SQLiteDatabase db = InfoDatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(queryText, queryArgs);
        try
        {
           notesByPage = new NotesByPage(publication, cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return notesByPage;
    }
}
