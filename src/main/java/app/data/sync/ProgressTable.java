/*
 * Stores per-task reading progress for publications in a SQLite table named progress, and turns
 * its rows back into ProgressRecord objects. Queries and inserts go through a shared
 * DatabaseGateway from getInstance, while the cleanup deletes use a SQLiteDatabase passed in by
 * the caller. Every reader selects with selectSql, whose column order matches the ProgressColumn
 * declaration order, so readProgress can fetch each value by the enum's ordinal. saveProgress and
 * computeProgress both start a ProgressUpdateTask, which recounts completed rows into the
 * publication's progress metric in the background. Rows are only inserted, and the metric only
 * recounted from here, for publications whose granularity is PROGRESS_TASK_LEVEL.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.manifest.Publication;
import app.manifest.PublicationHost;
import app.manifest.PublicationStructure;
import app.manifest.PublicationStructure.Page;
import app.manifest.PublicationStructure.Task;
import app.account.purchase.ReaderUtils;

import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Delegate managing access to the Progress table.
 */
public class ProgressTable {

    /**
     * Shared gateway, created on the first getInstance call and reused by every later query and
     * insert in this class.
     */
    public static DatabaseGateway instance;

    /**
     * Lists the columns in the same order as the ProgressColumn constants, because the readers
     * look values up by ordinal. A column added to one must go at the same position in the other.
     */
    public static final String[] columns = {
            ProgressColumn.ID.toString(),
            ProgressColumn.PUBLICATION_CODE.toString(),
            ProgressColumn.CHAPTER_ID.toString(),
            ProgressColumn.PAGE_ID.toString(),
            ProgressColumn.TASK_ID.toString(),
            ProgressColumn.IS_COMPLETED.toString(),
            ProgressColumn.IS_UPLOADED.toString(),
            ProgressColumn.CREATED.toString()
    };

    /*============================================================================================*
     * Table Definition
     *============================================================================================*/

    public enum ProgressColumn {
        ID ("_id"),
        PUBLICATION_CODE ("publication_code"),
        CHAPTER_ID ("chapter_id"),
        PAGE_ID ("page_id"),
        TASK_ID ("task_id"),
        IS_COMPLETED ("is_completed"),
        IS_UPLOADED ("is_uploaded"),
        CREATED ("created");
        /**
         * Holds the SQL name of the column. toString returns it, so the constants can be joined
         * straight into SQL strings and format arguments, as createTable and the WHERE clauses do.
         */
        public String columnName;
        ProgressColumn(String columnName) {
            this.columnName = columnName;
        }
        @Override
        public String toString() {
            return columnName;
        }
    }

    /*============================================================================================*
     * Database Queries
     *============================================================================================*/

    /**
     * Store the progress of a task for a publication tracked by pages. Rows which already
     * exist are kept.
     */
    public static boolean saveProgress(PublicationHost publicationHost,
                                       PublicationStructure chapter,
                                       Task task,
                                       boolean completed,
                                       boolean uploaded) {
        Publication publication = publicationHost.getSettings();
        // Other granularities get no row and no metric update, and the caller sees false.
        if (publication.progressGranularity != Publication.PROGRESS_TASK_LEVEL) {
            return false;
        }
        // PAGE_ID is not set, so it is stored as NULL, and CREATED falls back to the current time.
        // Completion and upload are set explicitly instead of taking the column defaults.
        ContentValues cv = new ContentValues();
        cv.put(ProgressColumn.PUBLICATION_CODE.toString(), publication.publicationCode);
        cv.put(ProgressColumn.CHAPTER_ID.toString(), chapter.identifier);
        cv.put(ProgressColumn.TASK_ID.toString(), task.taskId);
        cv.put(ProgressColumn.IS_COMPLETED.toString(), completed ? 1 : 0);
        cv.put(ProgressColumn.IS_UPLOADED.toString(), uploaded ? 1 : 0);
        // With CONFLICT_IGNORE, a row that clashes with UNIQUE(publication_code, task_id) leaves
        // the stored row as it was. success is true only when the gateway returns something other
        // than -1.
        boolean success = -1 != getInstance().insertWithConflict("progress",
                cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (publication.progressGranularity == Publication.PROGRESS_TASK_LEVEL) {
            // The metric is recounted in the background whether or not the insert added a row.
            new ProgressUpdateTask(publication).execute();
        }
        return success;
    }

    /**
     * Create a loader for all progress rows of the publication.
     */
    public static Loader<Cursor> queryProgress(Publication publication) {
        // Filters on the publication code only. The loader's cursor keeps the selectSql column
        // order, so its rows can be passed to readProgress.
        String condition = String.format("%s = ?", ProgressColumn.PUBLICATION_CODE);
        String[] conditionArgs = new String[]{publication.publicationCode};
        String sql = selectSql();
        if (condition != null) {
            sql = selectSql() + " WHERE " + condition;
        }
        Loader<Cursor> loader = getInstance().createLoader(sql, conditionArgs);
        return loader;
    }

    /**
     * Start synchronizing
     */
    public static void startSync(Publication publication) {
        // Hands off to ReaderUtils with false as the second argument; this method touches no table
        // itself.
        ReaderUtils.startTrackingSync(publication, false);
    }

    /**
     * Create random progress database entries for a publication tracked by pages.
     */
    public static void seedRandomProgress(Publication publication) {
        Random random = new Random();
        // Only PROGRESS_TASK_LEVEL has a case, so nothing is inserted for any other granularity.
        switch (publication.progressGranularity) {
            case Publication.PROGRESS_TASK_LEVEL:
                for (PublicationStructure chapter : publication.getChapters()) {
                   // The random bound is drawn again before every iteration
                   for (int index = 0; !chapter.tasks.isEmpty()
                           && index < random.nextInt(chapter.tasks.size() + 1); index ++) {
                       // For a chapter with three tasks, each check draws from 0 to 3. If the
                       // draws are 2, 3 and 1, rows for tasks 0 and 1 are written and the loop
                       // stops at index 2. The inserted prefix is never longer than the task list.
                       Task nextTask = chapter.tasks.get(index);

                       // Only code, chapter and task are given, so each seeded row takes the
                       // column defaults: completed 1, uploaded 0, created now.
                       ContentValues cv = new ContentValues();
                       cv.put(ProgressColumn.PUBLICATION_CODE.toString(), publication.publicationCode);
                       cv.put(ProgressColumn.CHAPTER_ID.toString(), chapter.identifier);
                       cv.put(ProgressColumn.TASK_ID.toString(), nextTask.taskId);
                       getInstance().insert("progress", cv);
                   }
                }
                break;
        }
    }

    /**
     * Remove all progress rows of the publication which can no longer be matched to its
     * content.
     */
    public static void deleteMissingProgress(SQLiteDatabase db, Publication publication) {
        // Row ids are collected first and deleted only after the cursor is closed, so the table is
        // not changed while the query is still being read.
        List<Integer> deletions = new ArrayList<>();

        // Find the entries which can't be matched
        Cursor cursor = db.query("progress", columns,
                String.format("%s = ?", ProgressColumn.PUBLICATION_CODE),
                new String[]{publication.publicationCode}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ProgressRecord storedProgress = readProgress(publication, cursor);
                // readProgress returns null when a row cannot be read or matched to the
                // publication's content, and that null is the test for deletion.
                if (storedProgress == null) {
                    deletions.add(cursor.getInt(ProgressColumn.ID.ordinal()));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Delete the entries which can't be matched
        String sql = String.format("DELETE FROM %s WHERE %s = ?",
                "progress", ProgressColumn.ID);
        // One compiled statement is rebound for each id; an empty list deletes nothing.
        SQLiteStatement statement = db.compileStatement(sql);
        for (Integer rowId : deletions) {
            statement.bindLong(1, rowId);
            statement.executeUpdateDelete();
        }
        statement.close();
    }

    /**
     * Delete all progress entries associated with the named publication.
     */
    public static void deleteByPublication(SQLiteDatabase db, String publicationCode) {

        // Removes every progress row with this code, whatever the granularity, using the caller's
        // database rather than the shared gateway.
        String whereClause = String.format("%s = ?",ProgressColumn.PUBLICATION_CODE);
        db.delete("progress", whereClause,
                new String[] {publicationCode});
    }

    /**
     * If available, get the stored progress for a task in a publication.
     * If a match cannot be found return null.
     */
    public static ProgressRecord findProgress(Publication publication, String taskId) {
        String selection = String.format("%s = ? AND %s = ?",
                ProgressColumn.PUBLICATION_CODE,
                ProgressColumn.TASK_ID);
        String[] selectionArgs = new String[]{publication.publicationCode, taskId};
        Cursor cursor = getInstance().rawQuery(selectSql() + " WHERE " + selection, selectionArgs);
        try {
            // Only the first matching row is read, and UNIQUE(publication_code, task_id) allows
            // one row per task. The result is null both when no row matches and when readProgress
            // rejects the row.
            if (cursor.moveToFirst()) {
                ProgressRecord next = readProgress(publication, cursor);
                return next;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Read a {@link ProgressRecord} from a row in the local progress table.
     * Returns the deserialized object or null if the Publication does not contain matching
     * information.
     */
    public static ProgressRecord readProgress(Publication publication, Cursor cursor) {
        ProgressRecord progress = null;
        try {
            // Each value is read by enum ordinal, which works because the cursor's columns follow
            // the columns array: ordinal 0 is _id and ordinal 7 is created, the insert time in
            // Unix seconds.
            int rowId = cursor.getInt(ProgressColumn.ID.ordinal());
            int created = cursor.getInt(ProgressColumn.CREATED.ordinal());
            String storedPublicationCode = cursor.getString(ProgressColumn.PUBLICATION_CODE.ordinal());
            String storedPageId = cursor.getString(ProgressColumn.PAGE_ID.ordinal());
            Page page = null;
            // A NULL page id, as saveProgress and seeding store, skips the page lookup and leaves
            // page null.
            if (storedPageId != null) {
                page = publication.getPageById(storedPageId);
            }
            String taskId = cursor.getString(ProgressColumn.TASK_ID.ordinal());
            int completed = cursor.getInt(ProgressColumn.IS_COMPLETED.ordinal());
            int uploaded = cursor.getInt(ProgressColumn.IS_UPLOADED.ordinal());

            Task task = publication.getTask(taskId);

            progress = new ProgressRecord(rowId, storedPublicationCode, page, task, completed, uploaded,
                    created);
        } catch (NullPointerException | IllegalStateException | Publication.MissingItemException e) {
            // There is invalid data in the Cursor, reading will fail.
            // Causes can include an unknown page ID or a null Cursor.
        }
        // Any of the caught exceptions leaves progress null, so callers treat the row as unmatched
        // instead of failing.
        return progress;
    }

    public static String selectSql() {
        String statement;
        StringBuilder builder = new StringBuilder();
        for (String key : columns) {
            builder.append(key);
            builder.append(",");
        }
        // The loop leaves a trailing comma, which the regex strips from the end. The result is
        // "SELECT _id,publication_code,chapter_id,page_id,task_id,is_completed,is_uploaded,created
        // FROM progress".
        statement = builder.toString().replaceAll(",$", "");
        statement = String.format("SELECT %s FROM %s", statement, "progress");
        return statement;
    }

    public static void createTable(SQLiteDatabase db) {
        // The two UNIQUE constraints keep one row per page and one per task within a publication.
        // SQLite treats NULLs as distinct under UNIQUE, so task rows with a NULL page id do not
        // clash. CHECK limits both flags to 0 or 1, with completion defaulting to 1 and upload to
        // 0. created defaults to strftime('%s','now'), the current Unix time in seconds.
        String create = "CREATE TABLE progress ( "
                + ProgressColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ProgressColumn.PUBLICATION_CODE + " TEXT NOT NULL, "
                + ProgressColumn.CHAPTER_ID + " TEXT NOT NULL, "
                + ProgressColumn.PAGE_ID + " TEXT NULL, "
                + ProgressColumn.TASK_ID + " TEXT NULL, "
                + ProgressColumn.IS_COMPLETED + " INTEGER NOT NULL "
                    + "CHECK (" + ProgressColumn.IS_COMPLETED + " IN (0, 1)) DEFAULT 1, "
                + ProgressColumn.IS_UPLOADED + " INTEGER NOT NULL "
                    + "CHECK (" + ProgressColumn.IS_UPLOADED + " IN (0, 1)) DEFAULT 0, "
                + ProgressColumn.CREATED + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), "
                + "UNIQUE("+ ProgressColumn.PUBLICATION_CODE + ", " + ProgressColumn.PAGE_ID +"), "
                + "UNIQUE("+ ProgressColumn.PUBLICATION_CODE + ", " + ProgressColumn.TASK_ID +"));";
        db.execSQL(create);
    }

    /**
     * Get the object which handles access to the SQLite API.
     */
    public static DatabaseGateway getInstance() {
        if (instance == null) {
            instance = new DatabaseGateway();
        }
        return instance;
    }

    /**
     * Get all entries from the progress store which have not had their uploads completed.
     */
    public static List<ProgressRecord> getPendingUploads(Publication publication) {
        List<ProgressRecord> processed = new ArrayList<>();
        // is_uploaded = 0 selects rows not yet uploaded, and rows rejected by readProgress are
        // dropped. The list can therefore be shorter than the query result.
        String sql = selectSql() + " WHERE " + ProgressColumn.PUBLICATION_CODE + " = ? " + " AND "
                + ProgressColumn.IS_UPLOADED + "= 0";
        Cursor cursor = getInstance().rawQuery(sql, new String[] {publication.publicationCode});
        try {
            while (cursor.moveToNext()) {
                ProgressRecord next = readProgress(publication, cursor);
                if (next != null) { // Skip any broken data
                    processed.add(next);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return processed;
    }

    /**
     * Update the stored progress metric of a publication tracked by pages in a background task.
     */
    public static void computeProgress(Publication publication) {
        // Uses the same granularity gate as saveProgress, and the recount itself runs off the
        // calling thread in ProgressUpdateTask.
        if (publication.progressGranularity != Publication.PROGRESS_TASK_LEVEL) {
            return;
        }
        new ProgressUpdateTask(publication).execute();
    }

    /*============================================================================================*
     * Database Types
     *============================================================================================*/

    /*
     * In memory representation of a row from the Progress table.
     */
    public static class ProgressRecord {

        public int progressId;
        public boolean completed;
        public Task task;

        /**
         * Basic constructor which requires all fields.
         */
        public ProgressRecord(int progressId, String publicationCode, Page page, Task task,
                              int completed, int uploaded, int created) {
            this.progressId = progressId;
            this.task = task;
            // completed is true only for a stored 1, which with the CHECK constraint means any
            // other stored value is 0.
            this.completed = completed == 1;
        }
    }
}
