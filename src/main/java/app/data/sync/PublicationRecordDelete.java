/*
 * Removes only the publication's record, leaving progress, notes and other rows under that code in
 * place, and always reports true.
 */
package app.data.sync;

import android.database.sqlite.SQLiteDatabase;

public class PublicationRecordDelete implements InfoDatabaseHelper.DatabaseAction {
    public final String publicationCode;

    public PublicationRecordDelete(String publicationCode) {
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean execute(SQLiteDatabase db) {
        PublicationTable.deletePublication(db, publicationCode);
        return true;
    }
}
