package app.data.sync;

import android.database.sqlite.SQLiteDatabase;

public class ProgressCleanup implements DatabaseHelper.CleanupCallback {
    public final String publicationCode;

    public ProgressCleanup(String publicationCode) {
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean deletePublicationData(SQLiteDatabase db) {
        PublicationDb.deletePublication(db, publicationCode);
        return true;
    }
}
