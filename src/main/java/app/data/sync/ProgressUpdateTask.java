/*
 * Recomputes a publication's progress metric off the main thread. It counts the progress rows that
 * readProgress can match and that are marked completed, and turns that count into a whole
 * percentage of all tasks in the publication. The result is written into the publication's record
 * through PublicationTable.
 */
package app.data.sync;

import android.database.Cursor;
import android.os.AsyncTask;

import app.manifest.Publication;

/**
 * Refresh the metrics associated with progress through a publication.
 */
public class ProgressUpdateTask extends AsyncTask<Void, Void, Boolean> {

    public final Publication publication;

    public ProgressUpdateTask(Publication publication) {
        super();
        this.publication = publication;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // With no tasks nothing is queried or written, which also avoids dividing by zero.
        int total = publication.taskById.size();
        if (total > 0) {
            int completed = 0;
            String sql = String.format("%s WHERE %s = ?",
                    ProgressTable.selectSql(), ProgressTable.ProgressColumn.PUBLICATION_CODE);
            String[] selectionArgs = new String[]{publication.publicationCode};
            Cursor cursor = ProgressTable.getInstance().rawQuery(sql, selectionArgs);

            try {
                while (cursor.moveToNext()) {
                    ProgressTable.ProgressRecord progress =
                            ProgressTable.readProgress(publication, cursor);
                    if (progress != null && progress.completed) {
                        completed++;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The percentage is truncated: 3 completed of 8 tasks gives 3 * 100.0 / 8 = 37.5,
            // stored as 37.
            int progressMetric = (int) (completed * 100.0f / total);

            PublicationTable.PublicationRecord record =
                    PublicationTable.findByCode(publication.publicationCode);

            // With no stored record for the code, the metric is discarded and the task still
            // reports true.
            if (record == null) {
                return true;
            }

            record.progressMetric = progressMetric;
            PublicationTable.updatePublication(record);
        }

        return true;
    }
}
