/*
 * Applies the result of a self-evaluation sync for one publication in a single execute call on the
 * given database. It marks the local evaluations passed in as uploaded, then counts the
 * publication's rows that are still not uploaded. Depending on that count, it stores the new
 * self-evaluation sync number on the publication row and inserts the received statements as
 * uploaded rows. The count must come after the marking step, because both later steps depend on
 * it.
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

public class SelfEvaluationSync implements InfoDatabaseHelper.DatabaseAction {
    public final int selfEvaluationSyncNum;
    /**
     * Raw list whose elements execute casts to SelfEvaluationTable.EvaluationRecord, so any other
     * element type throws ClassCastException. A null list skips the marking step.
     */
    public final List selfEvaluations;
    public final JSONArray statements;
    public final Publication publication;

    public SelfEvaluationSync(List selfEvaluations, Publication publication, JSONArray statements, int selfEvaluationSyncNum) {
        this.selfEvaluations = selfEvaluations;
        this.publication = publication;
        this.statements = statements;
        this.selfEvaluationSyncNum = selfEvaluationSyncNum;
    }

    @Override
    public boolean execute(SQLiteDatabase db) {
        boolean hasPendingUploads;
        String whereClause = String.format("%s = ?", SelfEvaluationTable.SelfEvaluationColumn.ID.columnName);
        if (this.selfEvaluations != null) {
            for (Object s : this.selfEvaluations) {
                String[] whereArgs = new String[]{String.valueOf(((SelfEvaluationTable.EvaluationRecord) s).id)};
                ContentValues values = new ContentValues();
                values.put(SelfEvaluationTable.SelfEvaluationColumn.IS_UPLOADED.columnName, Integer.valueOf(1));
                db.update("self_evaluation", values, whereClause, whereArgs);
            }
        }
        // Counted after the marking loop, so only rows not covered by selfEvaluations remain. NOT
        // is_uploaded matches rows holding 0.
        SQLiteStatement selfEvaluationCountStmt = db.compileStatement(String.format("SELECT count(*) FROM %s WHERE %s = ? AND NOT %s", "self_evaluation", SelfEvaluationTable.SelfEvaluationColumn.PUBLICATION_CODE.columnName, SelfEvaluationTable.SelfEvaluationColumn.IS_UPLOADED.columnName));
        selfEvaluationCountStmt.bindString(1, this.publication.publicationCode);
        if (selfEvaluationCountStmt.simpleQueryForLong() > 0) {
            hasPendingUploads = true;
        } else {
            hasPendingUploads = false;
        }
        selfEvaluationCountStmt.close();
        // The sync number is stored when nothing is pending or no statements came with it, and
        // never when it is -1. With pending rows and a non-null statements array, neither the
        // number nor the statements are written.
        if ((!hasPendingUploads || this.statements == null) && this.selfEvaluationSyncNum != -1) {
            SQLiteStatement selfEvaluationSyncNumStmt = db.compileStatement(String.format("UPDATE %s SET %s = ? WHERE %s = ?", "publications", PublicationTable.PublicationColumn.SELF_EVALUATION_SYNC_NUM.columnName, PublicationTable.PublicationColumn.CODE.columnName));
            selfEvaluationSyncNumStmt.bindLong(1, this.selfEvaluationSyncNum);
            selfEvaluationSyncNumStmt.bindString(2, this.publication.publicationCode);
            selfEvaluationSyncNumStmt.execute();
            selfEvaluationSyncNumStmt.close();
        }
        if (this.statements != null && !hasPendingUploads) {
            try {
                for (int n = 0; n < this.statements.length(); n++) {
                    JSONObject statement = this.statements.getJSONObject(n);
                    ContentValues values2 = new ContentValues();
                    values2.put(SelfEvaluationTable.SelfEvaluationColumn.PUBLICATION_CODE.columnName, this.publication.publicationCode);
                    values2.put(SelfEvaluationTable.SelfEvaluationColumn.CHAPTER_ID.columnName, statement.getString("chapter_id"));
                    values2.put(SelfEvaluationTable.SelfEvaluationColumn.STATEMENT_NUMBER.columnName, statement.getString("statement_number"));
                    values2.put(SelfEvaluationTable.SelfEvaluationColumn.RATING.columnName, statement.getString("rating"));
                    values2.put(SelfEvaluationTable.SelfEvaluationColumn.IS_UPLOADED.columnName, Integer.valueOf(1));
                    // With CONFLICT_REPLACE a statement matching an existing unique row overwrites
                    // it.
                    db.insertWithOnConflict("self_evaluation", null, values2, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (JSONException e) {
                // A malformed entry, or one missing chapter_id, statement_number or rating, stops
                // the loop. Rows inserted before it are not removed here, and execute returns
                // false.
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
