/*
 * Executes DatabaseGateway.update on an AsyncTask background thread with the table, values and
 * where clause fixed at construction. The affected row count is never handed back to the caller.
 * The gateway itself posts the loader notification after the write.
 */
package app.data.sync;

import android.content.ContentValues;
import android.os.AsyncTask;

public class UpdateTask extends AsyncTask<Object, Void, Object[]> {

    public final DatabaseGateway gateway;
    public final String table;
    public final ContentValues values;
    public final String whereClause;
    public final String[] whereArgs;

    public UpdateTask(DatabaseGateway gateway, String table, ContentValues values, String whereClause, String[] whereArgs) {
        this.gateway = gateway;
        this.table = table;
        this.values = values;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    public Object[] doInBackground(Object[] params) {
        gateway.update(table, values, whereClause, whereArgs);
        return null;
    }
}
