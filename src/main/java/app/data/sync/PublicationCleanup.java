package app.data.sync;

import android.database.sqlite.SQLiteDatabase;

public class PublicationCleanup implements DatabaseHelper.CleanupCallback {
    public final String publicationCode;

    public PublicationCleanup(String publicationCode) {
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean deletePublicationData(SQLiteDatabase db) {
        PublicationDb.deletePublication(db, publicationCode);
        ProgressTable.deleteByPublication(db, publicationCode);
        PerformanceTable.deleteByPublication(db, publicationCode);
        SelfEvaluationTable.deleteEvaluationsForPublication(db, publicationCode);
        StoredTextTable.deleteTextsForPublication(db, publicationCode);
        db.delete("notes", String.format("%s = ?", NoteColumn.PUBLICATION_CODE.columnName),
                new String[]{publicationCode});
        return true;
    }
}
