/*
 * Performs DatabaseGateway.insert off the main thread through AsyncTask, using the table and
 * values given to the constructor. The new row id is dropped, and the notification comes from the
 * gateway.
 */
package app.data.sync;

import android.content.ContentValues;
import android.os.AsyncTask;

public class InsertTask extends AsyncTask<Object, Void, Object[]> {

    public final DatabaseGateway gateway;
    public final String table;
    public final ContentValues values;

    public InsertTask(DatabaseGateway gateway, String table, ContentValues values) {
        this.gateway = gateway;
        this.table = table;
        this.values = values;
    }

    @Override
    public Object[] doInBackground(Object[] params) {
        gateway.insert(table, values);
        return null;
    }
}
