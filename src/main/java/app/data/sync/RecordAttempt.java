/*
 * Makes sure a performance row exists for the publication and quiz, counts the attempt, then
 * stores the new score only when it beats the stored ratio. The statements must run in this order
 * because both updates need the row that the first one may create.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Update the performance table to reflect an attempt on this quiz,
 * and flag the attempt and score as needing sync.
 */
public class RecordAttempt implements InfoDatabaseHelper.DatabaseAction
{
    public final String publicationCode;
    public final String quizId;
    public final int score;
    public final int maxScore;

    public RecordAttempt(String publicationCode, String quizId, int score, int maxScore)
    {
        this.publicationCode = publicationCode;
        this.quizId = quizId;
        this.score = score;
        this.maxScore = maxScore;
    }

    @Override
    public boolean execute(SQLiteDatabase db)
    {
        // Create a row, if necessary
        ContentValues values = new ContentValues();
        values.put(PerformanceTable.Column.PUBLICATION_CODE.columnName, publicationCode);
        values.put(PerformanceTable.Column.QUIZ_ID.columnName, quizId);
        values.put(PerformanceTable.Column.SCORE.columnName, 0);
        values.put(PerformanceTable.Column.MAX_SCORE.columnName, 0);
        values.put(PerformanceTable.Column.UNSYNCED_ATTEMPTS.columnName, 0);
        values.put(PerformanceTable.Column.SCORE_NEEDS_SYNC.columnName, 0);
        // With CONFLICT_IGNORE an insert that clashes with an existing row is skipped, so earlier
        // scores and counters survive; only a new row starts at zero.
        db.insertWithOnConflict("performance", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        String stmt = new StringBuilder().append("UPDATE performance SET ")
                .append(PerformanceTable.Column.UNSYNCED_ATTEMPTS).append(" = ")
                .append(PerformanceTable.Column.UNSYNCED_ATTEMPTS).append(" + 1 WHERE ")
                .append(PerformanceTable.Column.PUBLICATION_CODE).append(" = ? AND ")
                .append(PerformanceTable.Column.QUIZ_ID).append(" = ?").toString();
        // Every attempt increments the unsynced count, whether or not its score is kept.
        db.execSQL(stmt, new Object[] { publicationCode, quizId });
        Object[] score_bindings = new Object[7];
        score_bindings[0] = score;
        score_bindings[1] = maxScore;
        // Mark as recently updated
        score_bindings[2] = (int)(System.currentTimeMillis() / 1000L);
        score_bindings[3] = publicationCode;
        score_bindings[4] = quizId;
        // Only overwrite scores if we have a better new score (ratio)
        score_bindings[5] = score;
        score_bindings[6] = maxScore;
        // The casts force real division, since SQLite divides integers to an integer, and a fresh
        // row with max_score 0 always takes the new score. For example, a stored 3/5 is 0.6, so a
        // new 4/5 at 0.8 replaces it and sets the sync flag, while another 3/5 is not strictly
        // greater and leaves the row alone.
        stmt = new StringBuilder().append("UPDATE performance SET ")
                .append(PerformanceTable.Column.SCORE).append(" = ?, ")
                .append(PerformanceTable.Column.MAX_SCORE).append(" = ?, ")
                .append(PerformanceTable.Column.UPDATED).append(" = ?, ")
                .append(PerformanceTable.Column.SCORE_NEEDS_SYNC).append(" = 1 WHERE ")
                .append(PerformanceTable.Column.PUBLICATION_CODE).append(" = ? AND ")
                .append(PerformanceTable.Column.QUIZ_ID).append(" = ? AND (")
                    .append(PerformanceTable.Column.MAX_SCORE).append(" = 0 OR CAST(")
                    .append(PerformanceTable.Column.SCORE).append(" AS DOUBLE) / CAST(")
                    .append(PerformanceTable.Column.MAX_SCORE)
                    .append(" AS DOUBLE) < CAST(? AS DOUBLE) / CAST(? AS DOUBLE))")
                .toString();
        db.execSQL(stmt, score_bindings);
        return true;
    }
}
