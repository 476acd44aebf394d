package app.data.sync;

import android.database.Cursor;
import android.os.AsyncTask;

import app.manifest.Publication;
import app.manifest.PublicationStructure;

/**
 * Update the performance metric and the main test score
 * of the publication's record from the performance table.
 */
public class PerformanceUpdateTask extends AsyncTask<Void, Void, Boolean>
{
    public final Publication publication;

    public PerformanceUpdateTask(Publication publication)
    {
        this.publication = publication;
    }

    /**
     * Averages the latest score percentage over chapters that have a recorded attempt, and picks
     * the main test score from the chapter whose assessmentQuizId equals the publication mainQuizId.
     */
    @Override
    public Boolean doInBackground(Void... params)
    {
        int scoredChapters = 0;
        float scoreSum = 0.0F;
        Integer mainTestScore = null;

        for (PublicationStructure ch : this.publication.getChapters())
        {
            // Chapters without an assessmentQuizId have no quiz and are not counted.
            if (ch.assessmentQuizId != null)
            {
                // Picks only the newest attempt for this quiz: highest ID first, one row.
                String sql = new StringBuilder().append(PerformanceTable.buildSelectPrefix())
                        .append(" WHERE ").append(PerformanceTable.Column.PUBLICATION_CODE)
                        .append(" = ? AND ").append(PerformanceTable.Column.QUIZ_ID)
                        .append(" = ? ORDER BY ").append(PerformanceTable.Column.ID)
                        .append(" DESC LIMIT 1").toString();
                String[] args = new String[] { publication.publicationCode, ch.assessmentQuizId };
                Cursor c = PerformanceTable.getInstance().rawQuery(sql, args);
                try
                {
                    // A quiz with no attempt leaves its chapter out of both the count and the sum.
                    if (c.moveToNext())
                    {
                        scoredChapters++;
                        PerformanceTable.Record record = PerformanceTable.readRecord(this.publication, c);
                        // A maxScore of zero counts as a score of 0, as its infinity or NaN would
                        // spoil the average.
                        float chScore = record.maxScore == 0 ? 0.0F : record.score * 100.0F / record.maxScore;
                        // If several chapters carry mainQuizId, the last one scored sets the main
                        // test score. For example, 7 of 10 gives 70.0.
                        if (ch.assessmentQuizId.equals(this.publication.mainQuizId))
                        {
                            // Only a percentage within 0 to 100 is taken as the main test score.
                            if (chScore >= 0.0D && chScore <= 100.0D)
                                mainTestScore = (int)chScore;
                        }
                        // Added to the sum even outside 0 to 100; the range only limits the main
                        // test score.
                        scoreSum += chScore;
                    }
                }
                finally
                {
                    if (c != null)
                        c.close();
                }
            }
        }
        // With no scored chapter, nothing is written and the result is still true.
        if (scoredChapters > 0)
        {
            // The cast applies to scoreSum before dividing, so the sum is truncated and then
            // integer-divided. For example, 150.7 over 2 chapters gives 75.
            int publicationScore = (int) scoreSum / scoredChapters;
            // A publication without a stored record gets no update.
            PublicationTable.PublicationRecord record = PublicationTable.findByCode(this.publication.publicationCode);
            if (record != null)
            {
                record.performanceMetric = publicationScore;
                // The record is flagged dirty only when mainTestScore changes; the performance
                // metric is written without setting dirty.
                if (mainTestScore != null || record.mainTestScore != null)
                {
                    if (mainTestScore != null)
                    {
                        if (record.mainTestScore == null || !record.mainTestScore.equals(mainTestScore))
                        {
                            record.mainTestScore = mainTestScore;
                            record.dirty = true;
                        }
                    }
                    else
                    {
                        // Here mainTestScore is null, so a stored main test score is cleared.
                        record.mainTestScore = mainTestScore;
                        record.dirty = true;
                    }
                }
                // Written whether or not dirty was set, so the metric is saved either way.
                PublicationTable.updatePublication(record);
            }
        }
        // Always true; the result does not say whether anything was written.
        return true;
    }
}
