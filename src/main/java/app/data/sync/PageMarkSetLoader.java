/*
 * Loads one publication's page marks in the background by selecting its rows, building a
 * PageMarkSet from the cursor and returning it.
 */
package app.data.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;

public class PageMarkSetLoader extends StoreLiveData<PageMarkSet>
{
    public Publication publication;

    public PageMarkSetLoader(Publication publication)
    {
        super(ReaderUtils.getPagemarksDatabase());
        this.publication = publication;
    }

    @Override
    public PageMarkSet loadInBackground()
    {
        String select = ReaderUtils.buildPagemarksSelect();

        // The publication code is bound as a query argument rather than written into the SQL text.
        String queryText = select + " WHERE " + String.format("%s = ?", PageMarkColumn.PUBLICATION_CODE.columnName);
        Cursor cursor;
        String[] queryArgs = new String[] { publication.publicationCode };
        SQLiteDatabase db = InfoDatabaseHelper.getInstance().getReadableDatabase();
        cursor = db.rawQuery(queryText, queryArgs);
        PageMarkSet set;
        try
        {
            set = new PageMarkSet(publication, cursor);
        }
        finally
        {
            // PageMarkSet reads the whole cursor in its constructor, so closing it here loses
            // nothing, and the close still runs if building the set throws.
            if (cursor != null)
                cursor.close();
        }
        return set;
    }
}
