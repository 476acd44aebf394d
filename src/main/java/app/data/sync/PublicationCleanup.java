/*
 * Removes one publication's data from the local database through the given connection. It deletes
 * the publication record first, then rows filed under the same code in the progress, performance,
 * self-evaluation, stored-text and notes tables, and always reports true.
 */
package app.data.sync;

import android.database.sqlite.SQLiteDatabase;

public class PublicationCleanup implements InfoDatabaseHelper.DatabaseAction {
    public final String publicationCode;

    public PublicationCleanup(String publicationCode) {
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean execute(SQLiteDatabase db) {
        PublicationTable.deletePublication(db, publicationCode);
        ProgressTable.deleteByPublication(db, publicationCode);
        PerformanceTable.deleteByPublication(db, publicationCode);
        SelfEvaluationTable.deleteEvaluationsForPublication(db, publicationCode);
        StoredTextTable.deleteTextsForPublication(db, publicationCode);
        db.delete("notes", String.format("%s = ?", NoteColumn.PUBLICATION_CODE.columnName),
                new String[]{publicationCode});
        return true;
    }
}
