/*
 * Runs as a single database action that applies the outcome of a progress sync. It marks each sent
 * progress row as uploaded, stores the sync number on the publication, and inserts the returned
 * task results as progress rows that are already uploaded. A null record list or a null result
 * array is skipped. execute returns false only when a result fails to parse as JSON, and true
 * otherwise.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.manifest.Publication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressSyncTask implements InfoDatabaseHelper.DatabaseAction {
    public final List<ProgressTable.ProgressRecord> records;
    /**
     * A value of -1 means there is no sync number to store.
     */
    public final int syncNum;
    public final Publication publication;
    public final JSONArray taskResults;

    @Override
    public boolean execute(SQLiteDatabase db) {
        String whereClause = String.format("%s = ?", ProgressTable.ProgressColumn.ID.columnName);

        if (records != null) {
            for (ProgressTable.ProgressRecord record : records) {
                String[] conditionArgs = new String[] { String.valueOf(record.progressId) };

                ContentValues values = new ContentValues();
                values.put(ProgressTable.ProgressColumn.IS_UPLOADED.columnName, 1);

                // Each row is matched by its progress id and only its uploaded flag changes.
                db.update("progress", values, whereClause, conditionArgs);
            }
        }

        if (this.syncNum != -1) {
            SQLiteStatement statement = db.compileStatement(String.format(
                "UPDATE %s SET %s = ? WHERE %s = ?",
                "publications",
                PublicationTable.PublicationColumn.PROGRESS_SYNC_NUM.columnName,
                PublicationTable.PublicationColumn.CODE.columnName));
            statement.bindLong(1, this.syncNum);
            statement.bindString(2, this.publication.publicationCode);
            statement.execute();
            statement.close();
        }

        // Insert each result into progress.
        try {
            if (this.taskResults != null) {
                for (int i = 0; i < this.taskResults.length(); i++) {
                    JSONObject result = this.taskResults.getJSONObject(i);

                    ContentValues values = new ContentValues();
                    values.put(ProgressTable.ProgressColumn.PUBLICATION_CODE.columnName, this.publication.publicationCode);
                    // Results carry no chapter, so every inserted row gets the fixed chapter id
                    // "_".
                    values.put(ProgressTable.ProgressColumn.CHAPTER_ID.columnName, "_");
                    values.put(ProgressTable.ProgressColumn.TASK_ID.columnName, result.getString("task_id"));
                    values.put(ProgressTable.ProgressColumn.IS_COMPLETED.columnName, (result.getBoolean("is_completed") ? 1 : 0));
                    values.put(ProgressTable.ProgressColumn.IS_UPLOADED.columnName, 1);

                    // A row that hits a constraint conflict is skipped and does not fail the
                    // action.
                    db.insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Rows inserted before the bad result are not undone here. Only the return value
            // reports the failure.
            return false;
        }

        return true;
    }

    public ProgressSyncTask(List<ProgressTable.ProgressRecord> records, int syncNum, Publication publication,
                            JSONArray taskResults) {
        this.records = records;
        this.syncNum = syncNum;
        this.publication = publication;
        this.taskResults = taskResults;
    }
}
