/*
 * Fills the performance table with random results for one publication. For each tracked or
 * assessment quiz in each chapter it usually writes a score out of 100 with the current time and
 * counts one more unsynced attempt. One compiled statement is rebound and run per quiz, then
 * closed.
 */
package app.data.sync;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Random;

import app.manifest.Publication;
import app.manifest.PublicationStructure;

public class RandomScoreSeeder implements InfoDatabaseHelper.DatabaseAction
{
    public final Publication publication;

    public RandomScoreSeeder(Publication publication)
    {
        this.publication = publication;
    }

    @Override
    public boolean execute(SQLiteDatabase db) {
        Random r = new Random();
        // The COALESCE subquery reads any existing row for the same publication and quiz before
        // the insert, so its unsynced attempt count carries forward by one; with no such row it
        // starts at 1. For example, a matching row holding 2 yields 3.
        String sql = new StringBuilder("INSERT OR REPLACE INTO performance (")
                .append(PerformanceTable.Column.PUBLICATION_CODE).append(", ")
                .append(PerformanceTable.Column.QUIZ_ID).append(", ")
                .append(PerformanceTable.Column.SCORE).append(", ")
                .append(PerformanceTable.Column.MAX_SCORE).append(", ")
                .append(PerformanceTable.Column.UNSYNCED_ATTEMPTS).append(", ")
                .append(PerformanceTable.Column.UPDATED).append(") VALUES (?, ?, ?, ?, ")
                .append("COALESCE((SELECT ").append(PerformanceTable.Column.UNSYNCED_ATTEMPTS)
                .append(" + 1 FROM ").append("performance").append(" WHERE ")
                .append(PerformanceTable.Column.PUBLICATION_CODE).append(" = ? AND ")
                .append(PerformanceTable.Column.QUIZ_ID).append(" = ?), 1), ?) ")
                .toString();
        SQLiteStatement stmt = db.compileStatement(sql);
        for(PublicationStructure chapter : publication.getChapters()) {
            for(PublicationStructure.Content content : chapter.contents)
            {
                // Only content with a tracked or assessment quiz is treated as a quiz.
                if(content.quiz != null && (content.quiz.isTracked || content.quiz.isAssessment))
                {
                    int mark = r.nextInt(4);
                    // Skip about 1/4 of quizzes
                    if(mark == 0)
                        continue;
                    stmt.bindString(1, publication.publicationCode);
                    stmt.bindString(2, content.quiz.id);
                    // nextInt(101) returns 0 to 100 inclusive, matching the fixed maximum of 100
                    // bound next.
                    stmt.bindLong(3, r.nextInt(101));
                    stmt.bindLong(4, 100);
                    // Parameters 5 and 6 fill the subquery's placeholders, so they repeat the code
                    // and quiz id.
                    stmt.bindString(5, publication.publicationCode);
                    stmt.bindString(6, content.quiz.id);
                    // Seconds since the epoch, not milliseconds.
                    stmt.bindLong(7, System.currentTimeMillis() / 1000L);
                    stmt.executeInsert();
                }
            }
        }
        stmt.close();
        return true;
    }
}
