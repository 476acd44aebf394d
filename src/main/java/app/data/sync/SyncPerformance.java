/*
 * Applies the result of a performance sync for one publication as a database action. It first
 * subtracts the sent attempt counts and clears score flags for the uploaded records, then sums
 * what is still unsynced. That total decides whether the sync number is saved to the publications
 * table and whether remote scores overwrite local rows.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import app.manifest.Publication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPerformance implements InfoDatabaseHelper.DatabaseAction
{
    public final List records;
    public final Publication publication;
    public final JSONArray remoteAttempts;
    /**
     * A value of -1 leaves the publication's stored sync number unchanged.
     */
    public final int syncNumber;

    public SyncPerformance(List records, Publication publication, JSONArray remoteAttempts, int syncNumber)
    {
        this.records = records;
        this.publication = publication;
        this.remoteAttempts = remoteAttempts;
        this.syncNumber = syncNumber;
    }

    @Override
    public boolean execute(SQLiteDatabase db)
    {
        // Subtracting the count that was sent, rather than zeroing it, keeps attempts made since
        // the upload snapshot, and MAX clamps the result at zero. For example, a record sent with
        // 2 while the row now holds 3 leaves 1.
        String sql = String.format("UPDATE %s SET %s = MAX(0, %s - ?) WHERE %s = ? AND %s = ?",
                "performance",
                PerformanceTable.Column.UNSYNCED_ATTEMPTS.columnName, PerformanceTable.Column.UNSYNCED_ATTEMPTS.columnName,
                PerformanceTable.Column.PUBLICATION_CODE.columnName, PerformanceTable.Column.QUIZ_ID.columnName);

        SQLiteStatement decrement_unsynced_attempts = db.compileStatement(sql);

        // The flag is cleared only while score, max_score and updated still equal the uploaded
        // values, so a better score stored after the snapshot stays flagged for the next sync.
        String update_sql = String.format("UPDATE %s SET %s = 0 WHERE %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?",
                "performance",
                PerformanceTable.Column.SCORE_NEEDS_SYNC.columnName,
                PerformanceTable.Column.PUBLICATION_CODE.columnName, PerformanceTable.Column.QUIZ_ID.columnName,
                PerformanceTable.Column.SCORE.columnName, PerformanceTable.Column.MAX_SCORE.columnName,
                PerformanceTable.Column.UPDATED.columnName
        );
        SQLiteStatement mark_as_synced = db.compileStatement(update_sql);
        if(records != null)
        {
            for (Object objectRecord : records)
            {
                // Each element must be a PerformanceTable.Record, or the cast throws
                // ClassCastException.
                PerformanceTable.Record rec = (PerformanceTable.Record)objectRecord;
                decrement_unsynced_attempts.bindLong(1, rec.unsyncedAttempts);
                decrement_unsynced_attempts.bindString(2, rec.publicationCode);
                decrement_unsynced_attempts.bindString(3, rec.quizId);
                decrement_unsynced_attempts.executeUpdateDelete();
                if(rec.scoreNeedsSync) {
                    mark_as_synced.bindString(1, rec.publicationCode);
                    mark_as_synced.bindString(2, rec.quizId);
                    mark_as_synced.bindLong(3, rec.score);
                    mark_as_synced.bindLong(4, rec.maxScore);
                    mark_as_synced.bindLong(5, rec.updated);
                    mark_as_synced.executeUpdateDelete();
                }
            }
        }

        update_sql = String.format("SELECT sum(%s + %s) FROM %s WHERE %s = ?",
                PerformanceTable.Column.UNSYNCED_ATTEMPTS.columnName,
                PerformanceTable.Column.SCORE_NEEDS_SYNC.columnName,
                "performance",
                PerformanceTable.Column.PUBLICATION_CODE.columnName);

        SQLiteStatement check_if_unsynced_data = db.compileStatement(update_sql);
        check_if_unsynced_data.bindString(1, publication.publicationCode);
        long unsyncedData = check_if_unsynced_data.simpleQueryForLong();
        boolean haveUnsyncedData = unsyncedData > 0;
        boolean haveRemoteData = remoteAttempts != null;
        // The sync number is saved when either nothing local remains unsynced or no remote
        // attempts came back; when both are present it is not saved.
        if ((!haveUnsyncedData || !haveRemoteData) && syncNumber != -1)
        {
            String script = String.format("UPDATE %s SET %s = ? WHERE %s = ?", "publications", PublicationTable.PublicationColumn.PERFORMANCE_SYNC_NUM.columnName, PublicationTable.PublicationColumn.CODE.columnName);
            SQLiteStatement stmt = db.compileStatement(script);
            stmt.bindLong(1, this.syncNumber);
            stmt.bindString(2, publication.publicationCode);
            stmt.execute();
        }
        // Remote scores are written only when no local change is pending, so they cannot replace
        // attempts or scores still waiting to upload; each row is written with both counters at
        // zero and replaces on conflict.
        if(haveRemoteData && !haveUnsyncedData)
        {
            JSONArray array = this.remoteAttempts;
            try {
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject datum = array.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put(PerformanceTable.Column.PUBLICATION_CODE.columnName, publication.publicationCode);
                    values.put(PerformanceTable.Column.QUIZ_ID.columnName, datum.getString("quiz_id"));
                    values.put(PerformanceTable.Column.SCORE.columnName, datum.getString("score"));
                    values.put(PerformanceTable.Column.MAX_SCORE.columnName, datum.getString("max_score"));
                    values.put(PerformanceTable.Column.UNSYNCED_ATTEMPTS.columnName, 0);
                    values.put(PerformanceTable.Column.SCORE_NEEDS_SYNC.columnName, 0);
                    db.insertWithOnConflict("performance", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
                // A missing or malformed field ends the method with false, and rows inserted
                // before the failing entry are not removed here.
                return false;
            }

        }
        return true;
    }



}
