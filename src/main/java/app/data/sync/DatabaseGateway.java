/*
 * Wraps the shared InfoDatabaseHelper so that writes also tell registered loaders about a change.
 * Each write method runs its statement on the writable database and then calls notifyChange.
 * notifyChange posts the notifier's runnable to the main looper, and that runnable calls
 * onContentChanged on every loader in the notifier's observer set. Loaders made by createLoader
 * receive this gateway's notifier. The async methods run the same synchronous writes on AsyncTask
 * background threads.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.storage.RegisteredCursorLoader;
import androidx.loader.content.Loader;
import uk.co.dalnotra.reader.core.BearApplication;

public class DatabaseGateway {

    public ChangeNotifier notifier = null;

    public DatabaseGateway() {
        notifier = new ChangeNotifier();
    }

    /**
     * The loader is given this gateway's notifier and the helper singleton, along with the query
     * and its arguments.
     */
    public Loader<Cursor> createLoader(String sql, String[] sqlParams) {
        return new RegisteredCursorLoader(BearApplication.instance, notifier, InfoDatabaseHelper.getInstance(), sql, sqlParams);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int update = InfoDatabaseHelper.getInstance().getWritableDatabase().update(table, values, whereClause, whereArgs);
        // Observers are notified after every call, even when no rows matched.
        notifyChange();
        return update;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        int delete = InfoDatabaseHelper.getInstance().getWritableDatabase().delete(table, whereClause, whereArgs);
        notifyChange();
        return delete;
    }

    public long insert(String table, ContentValues values) {
        long id = InfoDatabaseHelper.getInstance().getWritableDatabase().insert(table, null, values);
        notifyChange();
        return id;
    }

    /**
     * An SQLException is swallowed and leaves id at -1, and -1 also comes back when the conflict
     * algorithm ignores the row. In both cases no notification is posted.
     */
    public final long insertWithConflict(String table, ContentValues values, int conflictAlgorithm) {
        SQLiteDatabase db = InfoDatabaseHelper.getInstance().getWritableDatabase();
        long id = -1;
        try {
            id = db.insertWithOnConflict(table, null, values, conflictAlgorithm);
        } catch (SQLException e) {
        }
        if (id != -1) {
            notifyChange();
        }
        return id;
    }

    public boolean runTransaction(InfoDatabaseHelper.DatabaseAction action) {
        boolean success = InfoDatabaseHelper.getInstance().runTransaction(action);
        // Observers hear only about committed transactions; when the action returns false the
        // helper has already rolled back.
        if (success) {
            notifyChange();
        }
        return success;
    }

    /**
     * Reads post no notification, and the caller is responsible for closing the returned cursor.
     */
    public Cursor rawQuery(String sql, String[] params) {
        SQLiteDatabase db = InfoDatabaseHelper.getInstance().getWritableDatabase();
        return db.rawQuery(sql, params);
    }

    public void notifyChange() {
        notifier.handler.post(notifier.notifyTask);
    }

    public void insertAsync(String table, ContentValues values) {
        new InsertTask(this, table, values).execute();
    }

    public void updateAsync(String table, ContentValues values, String whereClause, String[] whereArgs) {
        new UpdateTask(this, table, values, whereClause, whereArgs).execute();
    }

    public void deleteAsync(String table, String whereClause, String[] whereArgs) {
        new DeleteTask(this, table, whereClause, whereArgs).execute();
    }
}
