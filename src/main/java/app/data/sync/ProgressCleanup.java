package app.data.sync;

import android.database.sqlite.SQLiteDatabase;

public class ProgressCleanup implements InfoDatabaseHelper.DatabaseAction {
    public final String publicationCode;

    public ProgressCleanup(String publicationCode) {
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean execute(SQLiteDatabase db) {
        PublicationTable.deletePublication(db, publicationCode);
        return true;
    }
}
