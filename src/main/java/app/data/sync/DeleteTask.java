/*
 * Runs DatabaseGateway.delete on an AsyncTask background thread, using the table and where clause
 * captured at construction. The gateway then posts the change notification, and the deleted count
 * is discarded.
 */
package app.data.sync;

import android.os.AsyncTask;

public class DeleteTask extends AsyncTask<Object, Void, Object[]> {

    public final DatabaseGateway gateway;
    public final String table;
    public final String whereClause;
    public final String[] whereArgs;

    public DeleteTask(DatabaseGateway gateway, String table, String whereClause, String[] whereArgs) {
        this.gateway = gateway;
        this.table = table;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    public Object[] doInBackground(Object[] params) {
        gateway.delete(table, whereClause, whereArgs);
        return null;
    }
}
